/**
 * Finds a lowest-cost grid path with A* search over a row-major terrain array, where a cell counts
 * as blocked when its terrain byte is nonzero under the mask. init sizes the shared work arrays
 * and fixes the step costs, so it must be called before findPath. findPath resets every array,
 * grows the search from the start cell and records the route. The open list is a doubly linked
 * list kept in cost order through heapNext, heapPrev and heapHead, and costSoFar doubles as the
 * closed marker. Callers then read the route through getPathLength, getPathX and getPathY.
 */
final class PathFinder {
   private int straightCost;
   private int diagonalCost;
   private int turnPenalty;
   private int neighborCount;
   /**
    * Pairs of x and y offsets per direction code: 0 is (0,-1), 1 is (0,+1), 2 is (-1,0), 3 is
    * (+1,0), then the diagonals 4 (-1,-1), 5 (+1,-1), 6 (-1,+1) and 7 (+1,+1).
    */
   private static int[] DIR_OFFSETS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
   /**
    * Cell index each reached cell was entered from; it is -1 for the start and for unreached
    * cells, which ends the walk back in findPath.
    */
   private short[] parents;
   /**
    * Estimated remaining cost to the goal, set when a cell is first opened.
    */
   private short[] heuristic;
   /**
    * Links of the open list by cell index; a cell is off the list when both its links are -1 and
    * it is not heapHead.
    */
   private short[] heapNext;
   private short[] heapPrev;
   /**
    * Cost from the start; it becomes -1 once a cell is closed, so the cell is never reopened.
    */
   private short[] costSoFar;
   private int heapHead;
   /**
    * Route cells, goal first and start last, after findPath.
    */
   private short[] pathIndices;
   /**
    * One less than the number of route cells, or -1 when no route was found.
    */
   private int pathLength;
   private byte[] terrain;
   /**
    * Set to -1, so any nonzero terrain byte blocks a cell.
    */
   private int blockedMask;
   private int gridWidth;
   private int gridHeight;
   private boolean ready = false;

   /**
    * Row-major index: with width 50, the cell (3, 2) maps to 103.
    */
   private int toIndex(int x, int y) {
      return y * this.gridWidth + x;
   }

   public PathFinder() {
   }

   /**
    * Every work array holds 5000 cells, so width * height must not exceed 5000; the last four
    * arguments are unused, the fields they name are set to 10, 14, 10 and 8 here.
    */
   public final void init(int width, int height, byte[] terrain, int straightCost, int diagonalCost, int turnPenalty, int neighborCount) {
      this.gridWidth = width;
      this.gridHeight = height;
      this.terrain = terrain;
      this.blockedMask = -1;
      this.straightCost = 10;
      this.diagonalCost = 14;
      this.turnPenalty = 10;
      this.neighborCount = 8;
      this.parents = new short[5000];
      this.heuristic = new short[5000];
      this.heapNext = new short[5000];
      this.heapPrev = new short[5000];
      this.costSoFar = new short[5000];
      this.heapHead = -1;
      this.pathIndices = new short[5000];
      this.pathLength = -1;
      this.ready = true;
   }

   /**
    * Runs until the goal is closed or the open list empties; startDirection is the heading code
    * held at the start, so only a first step in that direction avoids the turn penalty.
    */
   public final void findPath(int startX, int startY, int startDirection, int goalX, int goalY) {
      int width = this.gridWidth;
      int height = this.gridHeight;
      int direction = startDirection;

      // Clears all 5000 entries, not just width * height, so no state from a larger earlier grid
      // survives into this search.
      for (int cell = 0; cell < 5000; ++cell) {
         this.parents[cell] = -1;
         this.heapPrev[cell] = -1;
         this.heapNext[cell] = -1;
         this.costSoFar[cell] = 0;
         this.heuristic[cell] = 0;
         this.pathIndices[cell] = 0;
      }

      this.heapHead = -1;
      int current;
      // A start index of 5000 or more skips the search and leaves pathLength as the previous call
      // set it.
      if ((current = startY * width + startX) < 5000) {
         while (current != -1) {
            // The start cell is not linked yet, so removing it changes nothing; every later cell
            // taken here is the list head.
            this.heapRemove(current);
            // The cost is read before the closed marker overwrites it.
            short cost = this.costSoFar[current];
            // -1 marks the cell as closed
            this.costSoFar[current] = -1;
            this.heuristic[current] = -1;
            int x = current % width;
            int y = current / width;
            // The loop stops while current still holds the goal, which the path walk below starts
            // from.
            if (x == goalX && y == goalY) {
               break;
            }

            for (int dir = 0; dir < this.neighborCount; ++dir) {
               int dx = DIR_OFFSETS[dir << 1];
               int dy = DIR_OFFSETS[(dir << 1) + 1];
               int stepCost;
               if (dx != 0 && dy != 0) {
                  stepCost = this.diagonalCost;
               } else {
                  stepCost = this.straightCost;
               }

               int nextX = dx + x;
               int nextY = dy + y;
               // The bounds test also keeps the side cells checked for diagonals inside the grid,
               // since each lies on the next cell's row or column.
               if (nextX >= 0 && nextX < width && nextY >= 0 && nextY < height) {
                  // a diagonal step may not cut past a blocked neighbouring cell
                  if (dir >= 4) {
                     if (dir == 4
                           ? (this.terrain[this.toIndex(x - 1, y)] & this.blockedMask) != 0
                           || (this.terrain[this.toIndex(x, y - 1)] & this.blockedMask) != 0
                           : dir == 5
                           ? (this.terrain[this.toIndex(x + 1, y)] & this.blockedMask) != 0
                           || (this.terrain[this.toIndex(x, y - 1)] & this.blockedMask) != 0
                           : dir == 6
                           ? (this.terrain[this.toIndex(x - 1, y)] & this.blockedMask) != 0
                           || (this.terrain[this.toIndex(x, y + 1)] & this.blockedMask) != 0
                           : dir == 7 && ((this.terrain[this.toIndex(x + 1, y)] & this.blockedMask) != 0
                           || (this.terrain[this.toIndex(x, y + 1)] & this.blockedMask) != 0)) {
                        continue;
                     }
                  }

                  int next = nextY * width + nextX;
                  // Blocked cells and closed cells are skipped.
                  if ((this.terrain[this.toIndex(nextX, nextY)] & this.blockedMask) == 0 && this.costSoFar[next] != -1) {
                     // A step in a different direction from the one that reached the current cell
                     // adds turnPenalty: cost 20 plus a diagonal 14 plus a turn 10 gives 44.
                     int newCost = cost + stepCost + (direction == dir ? 0 : this.turnPenalty);
                     int distX = Math.abs(nextX - goalX);
                     int distY = Math.abs(nextY - goalY);
                     int estimate;
                     // With 4 neighbours this is Manhattan distance times straightCost; otherwise
                     // it is octile distance, so distX 5 and distY 2 give 14 * 2 + 10 * 3 = 58.
                     if (this.neighborCount == 4) {
                        estimate = this.straightCost * (distX + distY);
                     } else if (distX > distY) {
                        estimate = this.diagonalCost * distY + this.straightCost * (distX - distY);
                     } else {
                        estimate = this.diagonalCost * distX + this.straightCost * (distY - distX);
                     }

                     // Not on the open list yet, so the cell is opened with this parent, cost and
                     // estimate.
                     if (this.heapPrev[next] == -1 && this.heapNext[next] == -1 && this.heapHead != next) {
                        this.parents[next] = (short)current;
                        this.costSoFar[next] = (short)newCost;
                        this.heuristic[next] = (short)estimate;
                        this.heapInsert(next);
                     } else if (this.costSoFar[next] > newCost) {
                        // Already open at a higher cost: the cheaper route is taken and the cell
                        // reinserted so the list stays ordered.
                        this.parents[next] = (short)current;
                        this.costSoFar[next] = (short)newCost;
                        this.heapRemove(next);
                        this.heapInsert(next);
                     }
                  }
               }
            }

            // remember the direction of the step that reached the next cell for the turn penalty
            if ((current = this.heapHead) != -1) {
               short parent = this.parents[current];
               // The direction uses the codes of the offset table: 0 to 3 straight, 4 to 7
               // diagonal.
               if (current % width != parent % width) {
                  // Right sets 3 and left sets 2, and a row change then adds 4 for down or 2 for
                  // up, so right and down gives 7 and left and up gives 4, matching the offset
                  // table.
                  direction = current % width > parent % width ? 3 : 2;
                  if (current / width != parent / width) {
                     direction += current / width > parent / width ? 4 : 2;
                  }
               } else if (current / width != parent / width) {
                  direction = current / width > parent / width ? 1 : 0;
               } else {
                  direction = 0;
               }
            }
         }

         // The open list emptied before the goal was reached, so there is no route and
         // getPathLength returns 0.
         if (current == -1) {
            this.pathLength = -1;
            return;
         }

         this.pathLength = 0;
         // Walks parents from the goal back to the start, whose parent is -1.
         for (; current != -1; current = this.parents[current]) {
            int x = current % width;
            int y = current / width;
            this.pathIndices[this.pathLength++] = (short)this.toIndex(x, y);
         }

         // Stored as the count minus one; getPathLength adds it back.
         --this.pathLength;
      }
   }

   public final int getPathLength() {
      return this.pathLength + 1;
   }

   /**
    * Step 0 is the goal and step getPathLength() - 1 is the start.
    */
   public final int getPathX(int step) {
      return this.pathIndices[step] % this.gridWidth;
   }

   public final int getPathY(int step) {
      return this.pathIndices[step] / this.gridWidth;
   }

   // keeps the open list sorted by total estimated cost
   private void heapInsert(int cell) {
      if (this.heapHead == -1) {
         this.heapHead = cell;
      } else {
         int total = this.costSoFar[cell] + this.heuristic[cell];

         // Inserts before the first node with a strictly larger total, so equal totals keep
         // arrival order: inserting 40 into 30, 40, 50 places it before 50.
         for(int node = this.heapHead; node != -1; node = this.heapNext[node]) {
            if (total < this.costSoFar[node] + this.heuristic[node]) {
               if (this.heapPrev[node] == -1) {
                  this.heapHead = cell;
               } else {
                  this.heapNext[this.heapPrev[node]] = (short)cell;
               }

               this.heapPrev[cell] = this.heapPrev[node];
               this.heapNext[cell] = (short)node;
               this.heapPrev[node] = (short)cell;
               return;
            }

            // No larger total was found, so the cell is appended at the tail.
            if (this.heapNext[node] == -1) {
               this.heapNext[node] = (short)cell;
               this.heapPrev[cell] = (short)node;
               return;
            }
         }

      }
   }

   private void heapRemove(int cell) {
      // Unlinks the cell from its neighbours; a cell that is off the list has both links at -1 and
      // is not the head, so nothing changes.
      if (this.heapNext[cell] != -1) {
         this.heapPrev[this.heapNext[cell]] = this.heapPrev[cell];
      }

      if (this.heapHead == cell) {
         this.heapHead = this.heapNext[cell];
      } else if (this.heapPrev[cell] != -1) {
         this.heapNext[this.heapPrev[cell]] = this.heapNext[cell];
      }

      // Resetting both links is what marks the cell as no longer open for findPath.
      this.heapPrev[cell] = -1;
      this.heapNext[cell] = -1;
   }
}
