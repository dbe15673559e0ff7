/*
 * Loads a packed little-endian sprite description in seven consecutive chunks: header flags,
 * module table, element records, clip boxes and frames, point entries, point groups and an
 * embedded image. It then draws or measures frames from that data. Header flag bits choose byte or
 * short storage for most tables, so nearly every accessor branches on one of the use booleans.
 * Drawing recurses from drawFrame through drawSubFrame, either into nested frames or into
 * paintFrame, which paints a primitive shape or copies an image region. Frame bounds come from a
 * stored box table or, when flag 4096 is set, from a draw pass with a null Graphics while the
 * static measuring field is 1, collected in static fields shared by all instances. parse must run
 * before any accessor or draw call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {
   /**
    * Indexed by the low three transform bits in paintFrame and passed as the transform argument of
    * drawClippedRegion; for example transform 1 becomes 2 and transform 4 becomes 5.
    */
   static final int[] transformOrder = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
   /**
    * Scratch box for getFrameWidth and getFrameHeight when bounds must be measured; being static
    * it is shared by all instances, so its contents hold only until the next measurement.
    */
   private static int[] tmpBox = new int[4];
   static boolean loaded = false;
   private Image image;
   /**
    * Created on the first call to getSharedBuffer and then handed to every caller as the same
    * array.
    */
   static int[] sharedBuffer = null;
   /**
    * Number of module entries read by chunk 1; it sizes every per-module array and each remap
    * table built by setRemap.
    */
   int frameCount;
   /**
    * Set from header bit 2, but byte offsets are used only when bit 32 is clear, because short
    * offsets take precedence in both parsing and drawing.
    */
   private boolean useByteOffsets;
   private boolean useShortOffsets;
   private byte[] offsetXBytes;
   private byte[] offsetYBytes;
   private short[] offsetXShorts;
   private short[] offsetYShorts;
   /**
    * Per-module kind: 0 image region, 1 rectangle outline, 2 filled rectangle, 3 arc outline, 4
    * filled arc, 5 marker with no visible output, 6 triangle outline, 7 filled triangle, and 100
    * or more an image region tagged by the low nibble of its type byte.
    */
   byte[] frameType;
   /**
    * Allocated only when some module carries a color, so it stays null for sheets with image
    * modules only; paintFrame reads it for primitive types other than 5.
    */
   private int[] frameColor;
   /**
    * Arc angles (two values) and triangle vertex offsets (four values) of all such modules, packed
    * back to back; polyIndex holds pairs of module index and start offset into this array.
    */
   private short[] polyPoints;
   private short[] polyIndex;
   private boolean useShortFrames;
   private short[] widthShorts;
   private short[] heightShorts;
   private byte[] widthBytes;
   private byte[] heightBytes;
   /**
    * Per frame, how many element records starting at frameStart make up that frame; read unsigned,
    * so up to 255.
    */
   private byte[] subFrameCount;
   short[] frameStart;
   /**
    * Stored box of each frame as four values: left, top, width, height. Present only when header
    * bit 4096 is clear; left and top are read signed and the size unsigned.
    */
   private byte[] transformBytes;
   private short[] transformShorts;
   private byte[] pivotBytes;
   private short[] pivotShorts;
   /**
    * Clip boxes, four values each, laid out like the frame boxes; subFrameStart says which run of
    * boxes belongs to which frame.
    */
   private byte[] clipBytes;
   private short[] clipShorts;
   /**
    * Prefix sums of the per-frame box counts with one extra trailing entry, so frame n owns boxes
    * from subFrameStart[n] up to but not including subFrameStart[n + 1].
    */
   private short[] subFrameStart;
   private boolean useShortTransform;
   byte[] frameAux;
   /**
    * Low eight bits of the module or frame index used by each element record; bits 6 and 7 of
    * subFrameFlags supply bits 8 and 9.
    */
   byte[] subFrameIndex;
   private byte[] posXBytes;
   private byte[] posYBytes;
   private short[] posXShorts;
   private short[] posYShorts;
   /**
    * One byte per element, kept only when header bit 0x4000 is set; parsing must still consume it
    * to stay aligned with the following fields.
    */
   private byte[] extraBytes;
   /**
    * Per element: bits 0 to 3 are XORed into the caller's transform, bit 4 makes the element a
    * nested frame instead of a module, and bits 6 and 7 extend the index. Example: index byte 5
    * with flags 0x40 names entry 5 | 256 = 261.
    */
   byte[] subFrameFlags;
   /**
    * Per point group, the number of point entries, starting at pointStart, in that group.
    */
   private byte[] pointCounts;
   private short[] pointStart;
   private boolean useShortPoints;
   private byte[] pointAux;
   private byte[] pointIndex;
   private byte[] pointValue;
   private byte[] pointXBytes;
   private byte[] pointYBytes;
   private short[] pointXShorts;
   private short[] pointYShorts;
   /**
    * Per point entry, with the same layout as subFrameFlags: the low four bits are transform bits
    * and bits 6 and 7 extend pointIndex.
    */
   private byte[] pointFlags;
   /**
    * Up to 16 tables mapping a module index to the one actually drawn; built lazily by setRemap.
    */
   short[][] remapTables = null;
   /**
    * Index into remapTables used by drawSubFrame and paintFrame; a negative value turns remapping
    * off.
    */
   int activeRemap = -1;
   private int flags;
   /**
    * 1 while measureBounds or computeBounds runs a draw pass; paintFrame then grows the static
    * bound fields instead of painting.
    */
   private static int measuring = 0;
   /**
    * Running bounding box of a measuring pass, reset to the extreme int values before each pass,
    * so a pass that touches no module leaves min above max.
    */
   private static int boundMinX;
   private static int boundMinY;
   private static int boundMaxX;
   private static int boundMaxY;

   TileSet() {
   }

   /**
    * Allocates 30000 ints only once; later calls return the same array, so all callers share its
    * contents.
    */
   public static int[] getSharedBuffer() {
      if (sharedBuffer == null) {
         sharedBuffer = new int[30000];
      }

      return sharedBuffer;
   }

   /**
    * Drops the size, frame, box and point-group tables and the image, while frameCount, frameType,
    * the element records and the point entries stay. drawFrame and the size and bounds accessors
    * need subFrameCount and the size arrays, so nothing may be drawn or measured until parse runs
    * again. The outer remap array is kept, so a later setRemap rebuilds an identity table of
    * frameCount entries.
    */
   void releaseData() {
      this.offsetYShorts = null;
      this.offsetXShorts = null;
      this.offsetXBytes = null;
      this.offsetYBytes = null;
      this.widthShorts = null;
      this.heightShorts = null;
      this.widthBytes = null;
      this.heightBytes = null;
      this.subFrameCount = null;
      this.frameStart = null;
      this.transformBytes = null;
      this.transformShorts = null;
      this.pivotBytes = null;
      this.pivotShorts = null;
      this.clipBytes = null;
      this.clipShorts = null;
      this.subFrameStart = null;
      this.frameAux = null;
      this.pointCounts = null;
      this.pointStart = null;
      this.pointAux = null;
      if (this.remapTables != null) {
         for(int i = 0; i < this.remapTables.length; ++i) {
            this.remapTables[i] = null;
         }
      }

      this.image = null;
   }

   final void parse(byte[] data, int start) {
      // chunks are always read from the beginning of the data
      int offset = 0;
      // Each chunk returns the position just past itself. A failing chunk returns -1, and every
      // later parseChunk call then rejects the negative offset and returns -1 too, so truncated
      // data stops parsing without throwing.
      for(int chunk = 0; chunk < 7; ++chunk) {
         offset = this.parseChunk(data, offset, chunk);
      }

   }

   /**
    * Reads one chunk starting at offset and returns the offset after it, or -1 for bad arguments
    * or for any exception such as reading past the end of data. Multi-byte numbers are
    * little-endian. Table counts are two bytes read as a signed short, so a count above 32767
    * reads as negative and that table is skipped.
    */
   private int parseChunk(byte[] data, int offset, int chunk) {
      if (data != null && offset >= 0 && chunk >= 0 && chunk < 7) {
         try {
            int pos = offset;
            switch(chunk) {
            case 0:
               // skip two header bytes before the flags
               ++pos;
               ++pos;
               // Bits used elsewhere: 2 and 32 select byte or short image offsets, 16 short module
               // sizes, 1024 short positions and boxes, 262144 short point coordinates, 0x4000 an
               // extra byte per element, 32768 clip boxes, 4096 no stored frame boxes, 8192 a
               // pivot table.
               this.flags = 0 | (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
               this.useByteOffsets = GameLoopCanvas.hasFlag(this.flags, 2);
               this.useShortOffsets = GameLoopCanvas.hasFlag(this.flags, 32);
               this.useShortFrames = GameLoopCanvas.hasFlag(this.flags, 16);
               this.useShortTransform = GameLoopCanvas.hasFlag(this.flags, 1024);
               this.useShortPoints = GameLoopCanvas.hasFlag(this.flags, 262144);
               break;
            case 1:
               // Example: bytes 0x10 0x00 give 16 modules.
               this.frameCount = (short)(0 | (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
               if (this.frameCount > 0) {
                  // With neither offset flag set, no offset arrays exist and no offset bytes are
                  // read; paintFrame then uses 0, 0.
                  if (this.useShortOffsets) {
                     this.offsetXShorts = new short[this.frameCount];
                     this.offsetYShorts = new short[this.frameCount];
                  } else if (this.useByteOffsets) {
                     this.offsetXBytes = new byte[this.frameCount];
                     this.offsetYBytes = new byte[this.frameCount];
                  }

                  if (this.useShortFrames) {
                     this.widthShorts = new short[this.frameCount];
                     this.heightShorts = new short[this.frameCount];
                  } else {
                     this.widthBytes = new byte[this.frameCount];
                     this.heightBytes = new byte[this.frameCount];
                  }

                  int polyCount = 0;
                  int polyPointTotal = 0;
                  short[][] polyData = (short[][])null;
                  this.frameType = new byte[this.frameCount];
                  byte hasColor = 0;
                  byte hasOffset = 0;
                  byte hasSize = 0;
                  byte hasArc = 0;
                  byte hasTriangle = 0;

                  // Each module record starts with a type byte that also decides which fields
                  // follow: color (4 bytes), image offset, size, arc angles (two shorts) or
                  // triangle offsets (four shorts).
                  for(int frame = 0; frame < this.frameCount; ++frame) {
                     // Only the arc and triangle markers are cleared per module, because just two
                     // type branches set them.
                     hasArc = 0;
                     hasTriangle = 0;
                     if ((data[pos] & 255) == 0) {
                        ++pos;
                        this.frameType[frame] = 0;
                        hasColor = 0;
                        hasOffset = 1;
                        hasSize = 1;
                     } else if ((data[pos] & 255) == 255) {
                        ++pos;
                        this.frameType[frame] = 1;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                     } else if ((data[pos] & 255) == 254) {
                        ++pos;
                        this.frameType[frame] = 2;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                     } else if ((data[pos] & 255) == 253) {
                        ++pos;
                        this.frameType[frame] = 5;
                        hasColor = 0;
                        hasOffset = 0;
                        hasSize = 1;
                     } else if ((data[pos] & 255) == 252) {
                        ++pos;
                        this.frameType[frame] = 3;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                        hasArc = 1;
                     } else if ((data[pos] & 255) == 251) {
                        ++pos;
                        this.frameType[frame] = 4;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 1;
                        hasArc = 1;
                     } else if ((data[pos] & 255) == 250) {
                        ++pos;
                        this.frameType[frame] = 6;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 0;
                        hasTriangle = 1;
                     } else if ((data[pos] & 255) == 249) {
                        ++pos;
                        this.frameType[frame] = 7;
                        hasColor = 1;
                        hasOffset = 0;
                        hasSize = 0;
                        hasTriangle = 1;
                     } else if ((data[pos] & 240) == 0 && (data[pos] & 15) != 0) {
                        // Bytes 1 to 15 become types 100 to 114; for example 0x03 gives 102.
                        this.frameType[frame] = (byte)(100 + (data[pos] & 15) - 1);
                        ++pos;
                        hasColor = 0;
                        hasOffset = 1;
                        hasSize = 1;
                     }

                     if (hasColor != 0) {
                        if (this.frameColor == null) {
                           this.frameColor = new int[this.frameCount];
                        }

                        // The color is a four-byte little-endian int; type 2 later looks at its
                        // top byte to choose between a plain and a tiled fill.
                        this.frameColor[frame] = 0 | (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
                     }

                     if (hasOffset != 0) {
                        if (this.useShortOffsets) {
                           this.offsetXShorts[frame] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                           this.offsetYShorts[frame] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        } else if (this.useByteOffsets) {
                           this.offsetXBytes[frame] = data[pos++];
                           this.offsetYBytes[frame] = data[pos++];
                        }
                     }

                     if (hasSize != 0) {
                        if (this.useShortFrames) {
                           this.widthShorts[frame] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                           this.heightShorts[frame] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        } else {
                           this.widthBytes[frame] = data[pos++];
                           this.heightBytes[frame] = data[pos++];
                        }
                     }

                     short[] points;
                     // Arcs store start angle and arc angle as two signed shorts, held per module
                     // in polyData until the loop ends.
                     if (hasArc != 0) {
                        if (polyData == null) {
                           polyData = new short[this.frameCount][];
                        }

                        (points = new short[2])[0] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        points[1] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        polyData[frame] = points;
                        ++polyCount;
                        polyPointTotal += 2;
                     }

                     // Triangles store two vertex offsets, dx1, dy1, dx2, dy2, relative to the
                     // draw position.
                     if (hasTriangle != 0) {
                        if (polyData == null) {
                           polyData = new short[this.frameCount][];
                        }

                        (points = new short[4])[0] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        points[1] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        points[2] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        points[3] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        polyData[frame] = points;
                        ++polyCount;
                        polyPointTotal += 4;
                     }
                  }

                  // Packs the per-module arrays into polyPoints and indexes them with (module,
                  // offset) pairs. Example: an arc at module 2 and a triangle at module 5 give
                  // polyIndex {2, 0, 5, 2} and six polyPoints.
                  if (polyCount > 0) {
                     this.polyPoints = new short[polyPointTotal];
                     this.polyIndex = new short[polyCount << 1];
                     short polyEntry = 0;
                     short pointPos = 0;

                     for(short frame = 0; frame < this.frameCount; ++frame) {
                        short pointsPerFrame;
                        // The point count is derived again from frameType and must match the two
                        // and four values read above, or the copy would not line up with
                        // polyPointTotal.
                        if (this.frameType[frame] != 3 && this.frameType[frame] != 4) {
                           if (this.frameType[frame] == 6 || this.frameType[frame] == 7) {
                              pointsPerFrame = 4;
                           } else {
                              pointsPerFrame = -1;
                           }
                        } else {
                           pointsPerFrame = 2;
                        }

                        if (pointsPerFrame > 0) {
                           this.polyIndex[polyEntry << 1] = frame;
                           this.polyIndex[(polyEntry << 1) + 1] = pointPos;

                           for(int k = 0; k < pointsPerFrame; ++k) {
                              this.polyPoints[pointPos++] = polyData[frame][k];
                           }

                           // Releases the temporary per-module array once its values are copied.
                           polyData[frame] = null;
                           ++polyEntry;
                        }
                     }
                  }
               }
               break;
            // Element records: index byte, x and y (bytes, or little-endian shorts when flag 1024
            // is set), an extra byte when flag 0x4000 is set, then a flags byte. Without short
            // positions or the extra byte each record is four bytes.
            case 2:
               short count;
               if ((count = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8)) > 0) {
                  this.subFrameIndex = new byte[count];
                  if (this.useShortTransform) {
                     this.posXShorts = new short[count];
                     this.posYShorts = new short[count];
                  } else {
                     this.posXBytes = new byte[count];
                     this.posYBytes = new byte[count];
                  }

                  this.subFrameFlags = new byte[count];
                  if ((this.flags & 0x4000) != 0) {
                     this.extraBytes = new byte[count];
                  }

                  for(int n = 0; n < count; ++n) {
                     this.subFrameIndex[n] = data[pos++];
                     if (this.useShortTransform) {
                        this.posXShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        this.posYShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                     } else {
                        this.posXBytes[n] = data[pos++];
                        this.posYBytes[n] = data[pos++];
                     }

                     if ((this.flags & 0x4000) != 0) {
                        this.extraBytes[n] = data[pos++];
                     }

                     this.subFrameFlags[n] = data[pos++];
                  }
               }
               break;
            // An optional clip box table comes first, then the frame table, then optional frame
            // boxes and pivots; reading must follow this order exactly.
            case 3:
               if (GameLoopCanvas.hasFlag(this.flags, 32768)) {
                  short clipCount = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                  if (!this.useShortTransform) {
                     // Byte boxes are copied raw; readSubFrameBox applies signed left and top and
                     // unsigned width and height when reading them.
                     this.clipBytes = new byte[clipCount << 2];
                     System.arraycopy(data, pos, this.clipBytes, 0, clipCount << 2);
                     pos += clipCount << 2;
                  } else {
                     this.clipShorts = new short[clipCount << 2];
                     int n = 0;

                     for(n = 0; n < clipCount << 2; ++n) {
                        this.clipShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                     }
                  }
               }

               // Each frame record holds an element count byte, one ignored byte, a two-byte start
               // index into the element records, and a box count byte when flag 32768 is set.
               if ((count = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8)) > 0) {
                  this.subFrameCount = new byte[count];
                  this.frameStart = new short[count];
                  if (GameLoopCanvas.hasFlag(this.flags, 32768)) {
                     this.subFrameStart = new short[count + 1];
                  }

                  // Example: box counts 2, 0, 3 give subFrameStart {0, 2, 2, 5}; the trailing 5 is
                  // written after the loop.
                  short runningTotal = 0;

                  for(int n = 0; n < count; ++n) {
                     this.subFrameCount[n] = data[pos++];
                     ++pos;
                     this.frameStart[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                     if (GameLoopCanvas.hasFlag(this.flags, 32768)) {
                        this.subFrameStart[n] = runningTotal;
                        runningTotal += data[pos++];
                     }
                  }

                  if (GameLoopCanvas.hasFlag(this.flags, 32768)) {
                     this.subFrameStart[this.subFrameStart.length - 1] = runningTotal;
                  }

                  int size;
                  // Frame boxes are stored only when flag 4096 is clear; otherwise getFrameWidth,
                  // getFrameHeight and computeBounds measure by drawing.
                  if (!GameLoopCanvas.hasFlag(this.flags, 4096)) {
                     size = count << 2;
                     if (!this.useShortTransform) {
                        this.transformBytes = new byte[size];

                        for(int n = 0; n < size; ++n) {
                           this.transformBytes[n] = data[pos++];
                        }
                     } else {
                        this.transformShorts = new short[size];

                        for(int n = 0; n < size; ++n) {
                           this.transformShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        }
                     }
                  }

                  // Pivot values, four per frame, are read only when flag 8192 is set.
                  if (GameLoopCanvas.hasFlag(this.flags, 8192)) {
                     size = count << 2;
                     if (!this.useShortTransform) {
                        this.pivotBytes = new byte[size];

                        for(int n = 0; n < size; ++n) {
                           this.pivotBytes[n] = data[pos++];
                        }
                     } else {
                        this.pivotShorts = new short[size];

                        for(int n = 0; n < size; ++n) {
                           this.pivotShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        }
                     }
                  }
               }
               break;
            // Point entries: index byte, value byte, x and y (bytes, or shorts when flag 262144 is
            // set), then a flags byte.
            case 4:
               if ((count = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8)) > 0) {
                  this.pointIndex = new byte[count];
                  this.pointValue = new byte[count];
                  if (this.useShortPoints) {
                     this.pointXShorts = new short[count];
                     this.pointYShorts = new short[count];
                  } else {
                     this.pointXBytes = new byte[count];
                     this.pointYBytes = new byte[count];
                  }

                  this.pointFlags = new byte[count];

                  for(int n = 0; n < count; ++n) {
                     this.pointIndex[n] = data[pos++];
                     this.pointValue[n] = data[pos++];
                     if (this.useShortPoints) {
                        this.pointXShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                        this.pointYShorts[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                     } else {
                        this.pointXBytes[n] = data[pos++];
                        this.pointYBytes[n] = data[pos++];
                     }

                     this.pointFlags[n] = data[pos++];
                  }
               }
               break;
            // Point groups: count byte, one ignored byte, and a two-byte start index into the
            // point entries; the anim argument of the point accessors selects one group.
            case 5:
               if ((count = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8)) > 0) {
                  this.pointCounts = new byte[count];
                  this.pointStart = new short[count];

                  for(int n = 0; n < count; ++n) {
                     this.pointCounts[n] = data[pos++];
                     ++pos;
                     this.pointStart[n] = (short)((data[pos++] & 255) << 0 | (data[pos++] & 255) << 8);
                  }
               }
               break;
            case 6:
               // When no bytes remain the image stays null, and paintFrame then skips image
               // modules instead of drawing them.
               if (pos < data.length) {
                  // A four-byte length precedes the encoded image bytes, which are passed to
                  // createImage with their offset and length.
                  int imageSize = 0 | (data[pos++] & 255) << 0 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
                  this.image = GameLoopCanvas.createImage(data, pos, imageSize);
                  pos += imageSize;
               } else {
                  GameLoopCanvas.logWarn("none image with sprite !!!");
               }
            }

            return pos;
         } catch (Exception e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   final void setImage(Image image) {
      this.image = image;
   }

   /**
    * table must be 0 to 15, and parse must already have set frameCount. The first call for a table
    * fills it with the identity mapping; remap then holds four-byte records, a little-endian
    * source index followed by its replacement. Example: 03 00 07 00 makes module 3 draw as module
    * 7. Later calls overlay further records on the same table, and a null remap only makes sure
    * the identity table exists.
    */
   final void setRemap(int table, byte[] remap) {
      if (this.remapTables == null) {
         this.remapTables = new short[16][];
      }

      if (this.remapTables[table] == null) {
         this.remapTables[table] = new short[this.frameCount];

         for(int i = 0; i < this.frameCount; ++i) {
            this.remapTables[table][i] = (short)i;
         }
      }

      if (remap != null) {
         int pos = 0;

         while(pos < remap.length) {
            int from = remap[pos++] & 255 | (remap[pos++] & 255) << 8;
            int to = remap[pos++] & 255 | (remap[pos++] & 255) << 8;
            this.remapTables[table][from] = (short)to;
         }

      }
   }

   /**
    * A value of 0 or more must name a table already built by setRemap, since drawing indexes it
    * without checks; -1 disables remapping.
    */
   final void setActiveRemap(int activeRemap) {
      this.activeRemap = activeRemap;
   }

   /**
    * Looks up entry sub of point group anim and returns its value byte as 0 to 255.
    */
   final int getPointValue(int anim, int sub) {
      return this.pointValue[this.pointStart[anim] + sub] & 255;
   }

   final int getPointCount(int anim) {
      return this.pointCounts[anim] & 255;
   }

   private int getSubFrameCount(int frame) {
      return this.subFrameCount[frame] & 255;
   }

   /**
    * Widths are unsigned: 0 to 255 in byte form, 0 to 65535 in short form. Types 6 and 7 store no
    * size and so report 0.
    */
   final int getModuleWidth(int module) {
      if (this.useShortFrames) {
         return this.widthShorts[module] & '\uffff';
      } else {
         return this.widthBytes[module] & 255;
      }
   }

   final int getModuleHeight(int module) {
      if (this.useShortFrames) {
         return this.heightShorts[module] & '\uffff';
      } else {
         return this.heightBytes[module] & 255;
      }
   }

   /**
    * Coordinates are signed in both forms, the byte form ranging from -128 to 127.
    */
   private int getPointX(int index) {
      if (this.useShortPoints) {
         return this.pointXShorts[index];
      } else {
         return this.pointXBytes[index];
      }
   }

   final int getPointXOf(int anim, int sub) {
      return this.getPointX(this.pointStart[anim] + sub);
   }

   private int getPointY(int index) {
      if (this.useShortPoints) {
         return this.pointYShorts[index];
      } else {
         return this.pointYBytes[index];
      }
   }

   final int getPointYOf(int anim, int sub) {
      return this.getPointY(this.pointStart[anim] + sub);
   }

   /**
    * Element positions are signed offsets from the frame origin, stored as bytes or shorts
    * depending on flag 1024.
    */
   final int getPosX(int index) {
      if (this.useShortTransform) {
         return this.posXShorts[index];
      } else {
         return this.posXBytes[index];
      }
   }

   final int getPosY(int index) {
      if (this.useShortTransform) {
         return this.posYShorts[index];
      } else {
         return this.posYBytes[index];
      }
   }

   /**
    * Reads the stored width at slot frame * 4 + 2, or measures the frame at the origin when flag
    * 4096 is set. Example: a measured box {-3, -5, 10, 7} gives width 13.
    */
   final int getFrameWidth(int frame) {
      if (!GameLoopCanvas.hasFlag(this.flags, 4096)) {
         int width;
         if (!this.useShortTransform) {
            width = this.transformBytes[(frame << 2) + 2] & 255;
         } else {
            width = this.transformShorts[(frame << 2) + 2] & '\uffff';
         }

         return width;
      } else {
         this.measureBounds(tmpBox, frame, 0, 0, 0);
         return tmpBox[2] - tmpBox[0];
      }
   }

   /**
    * Same as getFrameWidth but using slot frame * 4 + 3, or bottom minus top of a measured box.
    */
   final int getFrameHeight(int frame) {
      if (!GameLoopCanvas.hasFlag(this.flags, 4096)) {
         int height;
         if (!this.useShortTransform) {
            height = this.transformBytes[(frame << 2) + 3] & 255;
         } else {
            height = this.transformShorts[(frame << 2) + 3] & '\uffff';
         }

         return height;
      } else {
         this.measureBounds(tmpBox, frame, 0, 0, 0);
         return tmpBox[3] - tmpBox[1];
      }
   }

   /**
    * frame selects the run of element records through frameStart, and sub picks one record inside
    * it.
    */
   final int getSubPosX(int frame, int sub) {
      return this.getPosX(this.frameStart[frame] + sub);
   }

   final int getSubPosY(int frame, int sub) {
      return this.getPosY(this.frameStart[frame] + sub);
   }

   /**
    * Uses only the low index byte, so bits 8 and 9 from the element flags, the nested-frame bit
    * and the active remap are not applied here.
    */
   final int getSubFrameHeight(int frame, int sub) {
      return this.getModuleHeight(this.subFrameIndex[this.frameStart[frame] + sub] & 255);
   }

   /**
    * Combines the point entry's index byte with its flag bits 6 and 7 as bits 8 and 9. Example:
    * index 10 with flags 0x80 gives 10 | 512 = 522.
    */
   final int getSubFrameIndex(int anim, int sub) {
      int index = this.pointStart[anim] + sub;
      return this.pointIndex[index] & 255 | (this.pointFlags[index] & 192) << 2;
   }

   /**
    * Number of frame records read by chunk 3, or 0 before parse or after releaseData.
    */
   final int getModuleCount() {
      return this.subFrameCount == null ? 0 : this.subFrameCount.length;
   }

   /**
    * Linear scan over the (module, offset) pairs; -1 means the module has no arc or triangle data.
    */
   private int findPolyOffset(int module) {
      if (this.polyIndex != null) {
         for(int i = 0; i < this.polyIndex.length; i += 2) {
            if (this.polyIndex[i] == module) {
               return this.polyIndex[i + 1];
            }
         }
      }

      return -1;
   }

   /**
    * Returns, as pairs in out, the x, y positions of every element in frame whose module has type
    * 5 and which is not a nested frame. A first pass counts the matches so out can be reused when
    * it is long enough; otherwise a new array of exactly 2 * found ints is made. Positions are the
    * raw element offsets with no transform. With no match it returns null and leaves out
    * untouched; entries of a reused out past the written pairs keep their old values.
    */
   public final int[] collectPoints(int frame, int mode, int[] out) {
      // -1 accepts every marker module
      int filter = -1;
      int count = this.getSubFrameCount(frame);
      int found = 0;

      int sub;
      int index;
      int module;
      for(sub = 0; sub < count; ++sub) {
         index = this.frameStart[frame] + sub;
         module = this.subFrameIndex[index] & 255 | (this.subFrameFlags[index] & 192) << 2;
         // Bit 16 marks a nested frame whose index names a frame, not a module, so such elements
         // are ruled out before frameType is consulted.
         if ((this.subFrameFlags[index] & 16) == 0 && this.frameType[module] == 5 && (filter == -1 || filter == module)) {
            ++found;
         }
      }

      if (found > 0) {
         int written = 0;
         int needed = found << 1;
         if (out == null || out.length < needed) {
            out = new int[needed];
         }

         count = this.getSubFrameCount(frame);

         for(sub = 0; sub < count; ++sub) {
            index = this.frameStart[frame] + sub;
            module = this.subFrameIndex[index] & 255 | (this.subFrameFlags[index] & 192) << 2;
            if ((this.subFrameFlags[index] & 16) == 0 && this.frameType[module] == 5 && (filter == -1 || filter == module)) {
               out[written] = this.getSubPosX(frame, sub);
               out[written + 1] = this.getSubPosY(frame, sub);
               written += 2;
            }
         }

         return out;
      } else {
         return null;
      }
   }

   /**
    * Number of clip boxes owned by frame, taken from adjacent prefix sums; 0 when the box table is
    * absent.
    */
   final int getSubFrameSize(int frame) {
      return GameLoopCanvas.hasFlag(this.flags, 32768) && this.subFrameStart != null ? this.subFrameStart[frame + 1] - this.subFrameStart[frame] : 0;
   }

   /**
    * Writes box sub of frame into out as left, top, width, height, mirrored by transform bits 1
    * and 2. An out-of-range sub or a frame with no boxes gives all zeros; without flag 32768, or
    * with a null out, nothing is written.
    */
   final void readSubFrameBox(int frame, int sub, int[] out, int transform) {
      if (GameLoopCanvas.hasFlag(this.flags, 32768) && this.subFrameStart != null && out != null) {
         short start = this.subFrameStart[frame];
         short end = this.subFrameStart[frame + 1];
         int size = end - start;
         if (size > 0 && sub < size) {
            // Addition binds tighter than the shift, so this is (start + sub) * 4.
            int base = start + sub << 2;
            if (!this.useShortTransform) {
               if (this.clipBytes != null) {
                  out[0] = this.clipBytes[base];
                  out[1] = this.clipBytes[base + 1];
                  out[2] = this.clipBytes[base + 2] & 255;
                  out[3] = this.clipBytes[base + 3] & 255;
               }
            } else if (this.clipShorts != null) {
               out[0] = this.clipShorts[base];
               out[1] = this.clipShorts[base + 1];
               out[2] = this.clipShorts[base + 2] & '\uffff';
               out[3] = this.clipShorts[base + 3] & '\uffff';
            }

            // Mirrors about the origin: a box starting at 2 with width 5 spans 2 to 7, and flipped
            // it starts at -7 and spans -7 to -2, with width and height unchanged.
            if ((transform & 1) != 0) {
               out[0] = -out[0] - out[2];
            }

            if ((transform & 2) != 0) {
               out[1] = -out[1] - out[3];
            }

            return;
         }

         out[0] = 0;
         out[1] = 0;
         out[2] = 0;
         out[3] = 0;
      }

   }

   /**
    * Reads clip box box of the frame named by point entry sub of group anim, applies the caller's
    * transform XOR the entry's low four flag bits (& binds tighter than ^), then shifts left and
    * top by the entry's x and y. Does nothing without flag 32768.
    */
   final void readPointTransform(int anim, int sub, int box, int[] out, int transform) {
      if (GameLoopCanvas.hasFlag(this.flags, 32768)) {
         int index = this.pointStart[anim] + sub;
         int module = this.pointIndex[index] & 255 | (this.pointFlags[index] & 192) << 2;
         this.readSubFrameBox(module, box, out, transform ^ this.pointFlags[index] & 15);
         out[0] += this.getPointX(index);
         out[1] += this.getPointY(index);
      }

   }

   /**
    * Fills out with left, top, right, bottom of point entry sub of group anim drawn at x, y. With
    * stored boxes, the frame's box is mirrored, moved by x plus the entry's x (and likewise for
    * y), and its size turned into the far corner; otherwise the whole entry is drawn in measuring
    * mode. Example: box -4, -8, 8, 16 at 100, 50 with entry offset 0, 0 and no flip gives 96, 42,
    * 104, 58.
    */
   final void computeBounds(int[] out, int anim, int sub, int x, int y, int transform) {
      if (!GameLoopCanvas.hasFlag(this.flags, 4096)) {
         int index = this.pointStart[anim] + sub;
         int module = this.pointIndex[index] & 255 | (this.pointFlags[index] & 192) << 2;
         int px = x + this.getPointX(index);
         int py = y + this.getPointY(index);
         transform ^= this.pointFlags[index] & 15;
         if (GameLoopCanvas.hasFlag(this.flags, 4096)) {
            this.measureBounds(out, module, px, py, transform);
         } else if (!this.useShortTransform) {
            out[0] = this.transformBytes[module << 2];
            out[1] = this.transformBytes[(module << 2) + 1];
            out[2] = this.transformBytes[(module << 2) + 2] & 255;
            out[3] = this.transformBytes[(module << 2) + 3] & 255;
            if ((transform & 1) != 0) {
               out[0] = -out[0] - out[2];
            }

            if ((transform & 2) != 0) {
               out[1] = -out[1] - out[3];
            }

            out[0] += px;
            out[1] += py;
            // Width and height become right and bottom only after left and top are final.
            out[2] += out[0];
            out[3] += out[1];
         } else {
            out[0] = this.transformShorts[module << 2];
            out[1] = this.transformShorts[(module << 2) + 1];
            out[2] = this.transformShorts[(module << 2) + 2] & '\uffff';
            out[3] = this.transformShorts[(module << 2) + 3] & '\uffff';
            if ((transform & 1) != 0) {
               out[0] = -out[0] - out[2];
            }

            if ((transform & 2) != 0) {
               out[1] = -out[1] - out[3];
            }

            out[0] += px;
            out[1] += py;
            out[2] += out[0];
            out[3] += out[1];
         }

      } else {
         // Measuring path with the same steps as measureBounds, but drawing through drawPointFrame
         // so the entry's offset and flags apply.
         boundMinX = Integer.MAX_VALUE;
         boundMinY = Integer.MAX_VALUE;
         boundMaxX = Integer.MIN_VALUE;
         boundMaxY = Integer.MIN_VALUE;
         measuring = 1;
         this.drawPointFrame((Graphics)null, anim, sub, x, y, transform);
         measuring = 0;
         out[0] = boundMinX;
         out[1] = boundMinY;
         out[2] = boundMaxX;
         out[3] = boundMaxY;
      }
   }

   // runs a draw pass without a Graphics to collect the frame's bounding box
   private void measureBounds(int[] out, int frame, int x, int y, int transform) {
      // Bounds start at the extreme int values, and the results live in static fields, so two
      // measurements must not overlap; out receives left, top, right, bottom.
      boundMinX = Integer.MAX_VALUE;
      boundMinY = Integer.MAX_VALUE;
      boundMaxX = Integer.MIN_VALUE;
      boundMaxY = Integer.MIN_VALUE;
      measuring = 1;
      this.drawFrame((Graphics)null, frame, x, y, transform);
      measuring = 0;
      out[0] = boundMinX;
      out[1] = boundMinY;
      out[2] = boundMaxX;
      out[3] = boundMaxY;
   }

   /**
    * Resolves point entry sub of group anim to its frame and draws it offset by the entry's x and
    * y. Without a flip the frame lands at x plus the entry x; with bit 1 set it lands at x minus
    * it. Example: entry x 6 at x 100 draws at 106, or at 94 when flipped. The entry's low four
    * flag bits are XORed into transform.
    */
   final void drawPointFrame(Graphics g, int anim, int sub, int x, int y, int transform) {
      int index = this.pointStart[anim] + sub;
      int module = this.pointIndex[index] & 255 | (this.pointFlags[index] & 192) << 2;
      int dx = 0;
      int dy = 0;
      if ((transform & 1) != 0) {
         dx += this.getPointX(index);
      } else {
         dx -= this.getPointX(index);
      }

      if ((transform & 2) != 0) {
         dy += this.getPointY(index);
      } else {
         dy -= this.getPointY(index);
      }

      this.drawFrame(g, module, x - dx, y - dy, transform ^ this.pointFlags[index] & 15);
   }

   /**
    * Draws each element of frame in record order, so later elements paint over earlier ones; a
    * frame with count 0 draws nothing.
    */
   final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      int sub = 0;
      int count;
      if ((count = this.subFrameCount[frame] & 255) > 0) {
         for(; sub < count; ++sub) {
            this.drawSubFrame(g, frame, sub, x, y, transform);
         }

      }
   }

   /**
    * Places element sub of frame relative to x, y. The size used for mirroring comes from the
    * remapped module, while the raw index goes to paintFrame, which applies the remap itself;
    * passing target there would remap twice.
    */
   void drawSubFrame(Graphics g, int frame, int sub, int x, int y, int transform) {
      int index = this.frameStart[frame] + sub;
      int subFlags = this.subFrameFlags[index] & 255;
      int module;
      int target = module = this.subFrameIndex[index] & 255 | (subFlags & 192) << 2;
      // Nested-frame elements are not remapped, because the remap tables are indexed by module.
      if ((subFlags & 16) == 0 && this.activeRemap >= 0) {
         target = this.remapTables[this.activeRemap][target];
      }

      int width = 0;
      int height = 0;
      // Nested frames keep width and height 0, since their own elements are mirrored in the
      // recursive call.
      if ((subFlags & 16) == 0) {
         width = this.getModuleWidth(target);
         height = this.getModuleHeight(target);
      }

      int drawX = this.getPosX(index);
      int drawY = this.getPosY(index);
      // The caller's transform is XORed with the element's flags, so two flips cancel.
      int combined = transform ^ subFlags;
      // Mirrors the element's rectangle about the origin. Example: x 3 with width 10 flipped gives
      // -13, so the element covers -13 to -3.
      if ((transform & 1) != 0) {
         drawX = -(drawX + width);
      }

      if ((transform & 2) != 0) {
         drawY = -(drawY + height);
      }

      drawX += x;
      drawY += y;
      // bit 16 marks a nested frame instead of an image module
      if ((combined & 16) != 0) {
         this.drawFrame(g, target, drawX, drawY, combined & 15);
      } else {
         this.drawImageFrame(g, module, drawX, drawY, combined & 15);
      }

   }

   /**
    * Paints one image or primitive module using this set's own image.
    */
   final void drawImageFrame(Graphics g, int module, int x, int y, int transform) {
      this.paintFrame(g, this.image, module, x, y, transform);
   }

   /**
    * Takes one of three paths: with a Graphics and a primitive type from 1 to 99 it draws the
    * shape in frameColor; in measuring mode any module grows the static bounds by its rectangle at
    * x, y; otherwise image modules are clip-tested and copied from img.
    */
   final void paintFrame(Graphics g, Image img, int module, int x, int y, int transform) {
      int width = 0;
      int height = 0;
      // The remap applies here as well, so callers pass the raw module index.
      if (this.activeRemap >= 0) {
         module = this.remapTables[this.activeRemap][module];
      }

      width = this.getModuleWidth(module);
      height = this.getModuleHeight(module);
      if (this.frameType[module] != 0 && this.frameType[module] < 100 && g != null) {
         if (this.frameType[module] != 5) {
            g.setColor(this.frameColor[module]);
         }

         int polyOffset = 0;
         int startAngle = 0;
         int arcAngle = 0;
         switch(this.frameType[module]) {
         case 1:
            width -= 1;
            height -= 1;
            GraphicsUtil.drawRect(g, x, y, width, height);
            break;
         case 2:
            // A top color byte of 0xFF or 0 gives a plain fill in the current color; any other top
            // byte goes through selectTileColor and a tiled fill.
            if ((this.frameColor[module] & -16777216) != -16777216 && (this.frameColor[module] & -16777216) != 0) {
               GraphicsUtil.selectTileColor(this.frameColor[module]);
               GraphicsUtil.fillTiled(g, x, y, width, height);
            } else {
               GraphicsUtil.fillRect(g, x, y, width, height);
            }
            break;
         case 3:
         case 4:
            // Angles come from polyPoints, and without an entry the arc is skipped. A flip in x
            // turns start into 90 minus start, a flip in y negates both angles, and bit 4
            // subtracts 90. Example: start 30 and arc 60 with bit 2 give -30 and -60.
            if ((polyOffset = this.findPolyOffset(module)) != -1) {
               startAngle = this.polyPoints[polyOffset];
               arcAngle = this.polyPoints[polyOffset + 1];
               if ((transform & 1) != 0) {
                  startAngle = 90 - startAngle;
               }

               if ((transform & 2) != 0) {
                  startAngle = -startAngle;
                  arcAngle = -arcAngle;
               }

               if ((transform & 4) != 0) {
                  startAngle -= 90;
               }

               if (this.frameType[module] == 3) {
                  GraphicsUtil.drawArc(g, x, y, width, height, startAngle, arcAngle);
               } else {
                  GraphicsUtil.fillArc(g, x, y, width, height, startAngle, arcAngle);
               }
            }
            break;
         case 5:
         // Markers draw nothing, and other unlisted types stop here too.
         default:
            return;
         case 6:
         case 7:
            // A triangle without stored offsets is skipped; its vertices are x, y and the two
            // offsets added to it.
            if ((polyOffset = this.findPolyOffset(module)) == -1) {
               return;
            }

            short dx1 = this.polyPoints[polyOffset];
            short dy1 = this.polyPoints[polyOffset + 1];
            short dx2 = this.polyPoints[polyOffset + 2];
            short dy2 = this.polyPoints[polyOffset + 3];
            // Type 6 outlines the three edges, while type 7 fills the triangle.
            if (this.frameType[module] == 6) {
               GraphicsUtil.drawLine(g, x, y, x + dx1, y + dy1);
               GraphicsUtil.drawLine(g, x + dx1, y + dy1, x + dx2, y + dy2);
               GraphicsUtil.drawLine(g, x, y, x + dx2, y + dy2);
            } else {
               GraphicsUtil.fillTriangle(g, x, y, x + dx1, y + dy1, x + dx2, y + dy2);
            }
         }
      } else {
         // In measuring mode every module, markers included, contributes its rectangle; types 6
         // and 7 have no stored size and add only their anchor point.
         if (measuring == 1) {
            if (x < boundMinX) {
               boundMinX = x;
            }

            if (y < boundMinY) {
               boundMinY = y;
            }

            if (x + width > boundMaxX) {
               boundMaxX = x + width;
            }

            if (y + height > boundMaxY) {
               boundMaxY = y + height;
            }

            return;
         }

         // Reached with a null Graphics outside measuring mode; primitives have nothing to draw
         // then.
         if (this.frameType[module] != 0 && this.frameType[module] < 100) {
            return;
         }

         // Empty regions are skipped before any clip query.
         if (width <= 0 || height <= 0) {
            return;
         }

         if (g != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Skips regions lying wholly outside the clip rectangle. Example: clip 0, 0, 240, 320
            // rejects a region at x 240, or at x -20 with width 16.
            if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
               return;
            }
         }

         if (img != null) {
            int srcX = 0;
            int srcY = 0;
            // Offsets default to 0, 0 when neither offset flag is set. Short offsets take
            // precedence, as in parsing. Byte offsets are read unsigned here.
            if (this.useShortOffsets) {
               srcX = this.offsetXShorts[module];
               srcY = this.offsetYShorts[module];
            } else if (this.useByteOffsets) {
               srcX = this.offsetXBytes[module] & 255;
               srcY = this.offsetYBytes[module] & 255;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the top-left corner; the
            // transform passes through transformOrder first.
            GraphicsUtil.drawClippedRegion(g, img, srcX, srcY, width, height, transformOrder[transform & 7], x, y, 20);
         }

      }
   }
}
