/**
 * Tracks a goal made of slots, each with a target id, a required amount and a current amount,
 * loaded from a binary record. readState must run first: it parses the header and label and, for
 * type 1, creates the slots array that every other instance method reads. readProgress then fills
 * current amounts, and handleAction, updateFromItems and tick raise or recount them. clampProgress
 * caps each amount at its requirement, and state becomes 5 once every slot carries its done flag,
 * after which report shows messages. The static pendingAction array holds one deferred navigation
 * that firePending dispatches only when the player is on its map.
 */
final class ProgressTracker {
   int id;
   private int type;
   int state;
   boolean flagged;
   private boolean dirty = false;
   private int category;
   private int level;
   private int handle;
   // per slot: [0] target id, [1] required amount, [5] current amount, [6] item-based flag, [7] done flag
   private int[][] slots;
   String label;
   /**
    * Entries: [0] map id, [1] and [2] coordinates, [3] target, [4] extra; clearPending sets all of
    * them to -1, and dispatchPending never acts on map id 0, the array's initial value.
    */
   private static int[] pendingAction = new int[5];

   final boolean isWon() {
      return this.state == 5;
   }

   /**
    * Only type 1 re-checks completion; the case falls into an empty default with no effect.
    */
   final void tick() {
      switch(this.type) {
      case 1:
         this.checkCompletion();
      default:
      }
   }

   /**
    * action[0] must equal this tracker's type and action[1] names the slot's target id. A nonzero
    * action[3] recounts from the inventory; otherwise action[2] is a delta added to the slot.
    * action[4] is written back as 0 after a recount and 1 after a delta, and action[5] > 0 enables
    * messages on the recount path.
    */
   final void handleAction(int[] action) {
      if(action[0] != this.type) {
         return;
      }

      switch(this.type) {
      case 1:
         if(action[3] != 0) {
            int slot = this.indexOfSlot(action[1]);
            if(slot != -1) {
               int target;
               // The equipped count is used only when the bag holds none, so the result is one
               // count or the other, never their sum.
               if((target = Inventory.countInBag(action[1])) == 0) {
                  target = Inventory.countEquipped(action[1]);
               }

               action[4] = 0;
               // Nothing is stored, reported or sent when the recount, capped at the required
               // amount as the stored one is, matches the stored amount, which avoids repeated
               // messages.
               if(this.slots[slot][5] != GameLoopCanvas.min(target, this.slots[slot][1])) {
                  // Example: required 3, stored 1, recount 5 gives min 3, which differs from 1;
                  // the slot becomes 3 and done, and state is 5 unless some slot lacks its done
                  // flag, which makes it 2.
                  if(target >= this.slots[slot][1]) {
                     this.slots[slot][5] = this.slots[slot][1];
                     this.slots[slot][7] = 1;
                     this.state = 5;

                     for(int i = 0; i < this.slots.length; ++i) {
                        if(this.slots[i][7] != 1) {
                           this.state = 2;
                           break;
                        }
                     }
                  } else {
                     // A recount below the requirement clears the done flag, so a finished slot
                     // can reopen and state drops back to 2.
                     this.slots[slot][5] = target;
                     this.slots[slot][7] = 0;
                     this.state = 2;
                  }

                  this.clampProgress();
                  Utils.setTrackerState(this.handle, this.state);
                  if(action[5] > 0) {
                     if(this.state == 5) {
                        report(this, 1, 0);
                     } else {
                        report(this, 3, slot);
                     }
                  }
               }
            }
         } else {
            int slot = this.indexOfSlot(action[1]);
            // Finished slots and zero deltas are skipped; any other delta, negative included, is
            // added.
            if(slot != -1 && action[2] != 0 && this.slots[slot][7] != 1) {
               this.slots[slot][5] += action[2];
               action[4] = 1;
               // On this branch action[3] is always 0, so for category 2 trackers the caller's
               // delta is always zeroed after being applied.
               if(this.isSpecial() && action[3] == 0) {
                  action[2] = 0;
               }

               this.clampProgress();
               // Example: required 5, current 3, delta 4 gives 7, clamped to 5, so the slot is
               // marked done.
               if(this.slots[slot][5] >= this.slots[slot][1]) {
                  this.slots[slot][7] = 1;

                  for(int i = 0; i < this.slots.length; ++i) {
                     if(this.slots[i][7] != 1) {
                        // If some other slot is still open, only the per-slot progress message is
                        // shown.
                        report(this, 3, slot);
                        return;
                     }
                  }

                  this.state = 5;
                  Utils.setTrackerState(this.handle, this.state);
                  report(this, 1, 0);
                  // Leaves the switch so the per-slot report below is not also shown.
                  break;
               }

               report(this, 3, slot);
            }
         }
      }

   }

   /**
    * Layout: 4-byte big-endian id, unsigned bytes for type, category, level, flag and state, a
    * 2-byte big-endian handle, the label, then type data. Type 1 has a count byte and, per slot,
    * two 2-byte values, target id and required amount; types 2 and 3 have one byte that is read
    * and dropped. Returns the offset just past the record.
    */
   final int readState(byte[] data, int offset) {
      this.id = GameLoopCanvas.readIntBE(data, offset);
      offset += 4;
      this.type = GameLoopCanvas.readUnsignedByte(data, offset++);
      this.type &= 255;
      this.category = GameLoopCanvas.readUnsignedByte(data, offset++);
      this.category &= 255;
      this.level = GameLoopCanvas.readUnsignedByte(data, offset++);
      this.level &= 255;
      this.flagged = (GameLoopCanvas.readUnsignedByte(data, offset++) & 255) != 0;
      this.state = GameLoopCanvas.readUnsignedByte(data, offset++);
      this.handle = GameLoopCanvas.readUnsignedShortBE(data, offset);
      offset += 2;
      int length;
      // The length byte is followed by length bytes: the label's length - 1 bytes and one more
      // byte, which is skipped; a zero length means there is no label and only that byte is
      // skipped.
      if((length = GameLoopCanvas.readByteAt(data, offset) & 255) != 0) {
         this.label = GameLoopCanvas.decodeString(data, offset + 1, length - 1, "UnicodeLittleUnmarked");
         offset = offset + 1 + length;
      } else {
         ++offset;
      }

      switch(this.type) {
      case 1:
         int count = GameLoopCanvas.readByteAt(data, offset++) & 255;
         this.slots = new int[count][];

         for(int i = 0; i < count; ++i) {
            this.slots[i] = new int[8];

            for(int j = 0; j < this.slots[i].length; ++j) {
               this.slots[i][j] = 0;
            }

            this.slots[i][0] = GameLoopCanvas.readUnsignedShortBE(data, offset);
            offset += 2;
            this.slots[i][1] = GameLoopCanvas.readUnsignedShortBE(data, offset);
            offset += 2;
            // Targets of kind 6 or 7 get item flag 0 and are named through SceneMap in report; all
            // other kinds get flag 1, so updateFromItems counts them and report names them via
            // Actor.classify.
            int kind = Utils.kindOf(this.slots[i][0]);
            this.slots[i][6] = kind != 6 && kind != 7?1:0;
         }
         break;
      case 2:
         GameLoopCanvas.readByteAt(data, offset++);
         break;
      case 3:
         GameLoopCanvas.readByteAt(data, offset++);
      }

      return offset;
   }

   /**
    * Must follow readState for the same record type, since it writes into slots. Entries are
    * matched by target id, not position; an id with no slot gives index -1 and an
    * ArrayIndexOutOfBoundsException. Amounts are not capped here; the next clampProgress does
    * that.
    */
   final int readProgress(byte[] data, int offset) {
      switch(this.type) {
      case 1:
         int count = GameLoopCanvas.readByteAt(data, offset++) & 255;

         for(int i = 0; i < count; ++i) {
            int slotId = GameLoopCanvas.readUnsignedShortBE(data, offset);
            offset += 2;
            int slot = this.indexOfSlot(slotId);
            this.slots[slot][5] = GameLoopCanvas.readUnsignedShortBE(data, offset);
            offset += 2;
         }
         break;
      case 2:
         GameLoopCanvas.readByteAt(data, offset++);
         break;
      case 3:
         GameLoopCanvas.readByteAt(data, offset++);
      }

      return offset;
   }

   final String getCategoryName() {
      return categoryName(this.category);
   }

   static String categoryName(int category) {
      if(category >= 0 && category <= 13) {
         return category == 13?GameLoopCanvas.getString(1547):GameLoopCanvas.getString('\u0601' + category);
      } else {
         return null;
      }
   }

   /**
    * States 2 and 4 share one text; state 5 uses format style 4 and the others style 2, highlight
    * always false. Other states give null.
    */
   final String getStateName() {
      boolean highlight = false;
      String text;
      switch(this.state) {
      case 1:
         text = GameLoopCanvas.getString(1534);
         return Utils.formatName(text, 2, highlight);
      case 2:
      case 4:
         text = GameLoopCanvas.getString(1535);
         return Utils.formatName(text, 2, highlight);
      case 3:
         text = GameLoopCanvas.getString(1551);
         return Utils.formatName(text, 2, highlight);
      case 5:
         text = GameLoopCanvas.getString(1536);
         return Utils.formatName(text, 4, highlight);
      default:
         return null;
      }
   }

   /**
    * States 4 and 5 share icon 2; any unlisted state gives -1.
    */
   static int toIconIndex(int state) {
      byte icon;
      switch(state) {
      case 1:
         icon = 1;
         break;
      case 2:
         icon = 3;
         break;
      case 3:
         icon = 0;
         break;
      case 4:
      case 5:
         icon = 2;
         break;
      default:
         icon = -1;
      }

      return icon;
   }

   /**
    * Reads only the id, type, category and level, the first seven bytes of the readState layout,
    * into out[0] to out[3], so out needs at least four entries. The returned offset points at the
    * flag byte, not past the record.
    */
   static int readHeader(int[] out, byte[] data, int offset) {
      out[0] = GameLoopCanvas.readIntBE(data, offset);
      offset += 4;
      out[1] = GameLoopCanvas.readUnsignedByte(data, offset++);
      out[2] = GameLoopCanvas.readUnsignedByte(data, offset++);
      out[3] = GameLoopCanvas.readUnsignedByte(data, offset++);
      return offset;
   }

   /**
    * Kind 1 reports completion, 3 a slot's progress and 4 a label message; other kinds and a null
    * tracker do nothing.
    */
   static void report(ProgressTracker tracker, int kind, int slot) {
      if(tracker == null) {
         return;
      }

      String message;
      switch(kind) {
      case 1:
         // The tracker is finished only outside session mode 2 and for types other than 2; the
         // popup also needs a live instance and no open popup.
         if(Utils.session.getMode() != 2 && tracker.type != 2) {
            Utils.finishTracker(tracker.id);
            if(Utils.instance != null && Utils.popupCount == 0) {
               Utils.showCompletion();
            }
         }
         break;
      case 3:
         switch(tracker.type) {
         case 1:
            String name;
            switch(tracker.slots[slot][6]) {
            case 0:
               name = SceneMap.readLabel(SceneMap.findRecord(tracker.slots[slot][0]));
               break;
            case 1:
               int itemId;
               switch(Actor.classify(itemId = tracker.slots[slot][0])) {
               case 2:
                  name = Attack.getNameById(itemId);
                  break;
               case 3:
                  name = ActionItem.nameOf(itemId);
                  break;
               default:
                  name = null;
               }
               break;
            default:
               name = null;
            }

            String formattedName = Utils.formatName(name, 4, true);
            // Example: current 2 of required 5 gives "2/5", appended after the formatted name and
            // a space.
            String progress = new StringBuffer().append(tracker.slots[slot][5]).append("/").append(tracker.slots[slot][1]).toString();
            message = new StringBuffer().append(formattedName).append(" ").append(progress).toString();
            break;
         case 2:
            message = null;
            break;
         case 3:
            message = null;
            break;
         default:
            message = null;
         }

         // For trackers of type 2 or 3 the message is null and is still passed on.
         Utils.showMessage(4, message);
         break;
      case 4:
         String formattedLabel = Utils.formatName(tracker.label, 9, true);
         message = new StringBuffer().append(Utils.getString(1531)).append(formattedLabel).append(Utils.getString(1529)).toString();
         Utils.showMessage(4, message);
      }

   }

   /**
    * The extra argument is not stored; entry 4 always gets 20001.
    */
   static void setPending(int mapId, int x, int y, int target, int extra) {
      pendingAction[0] = mapId;
      pendingAction[1] = x;
      pendingAction[2] = y;
      pendingAction[3] = target;
      pendingAction[4] = 20001;
   }

   static void clearPending() {
      pendingAction[0] = -1;
      pendingAction[1] = -1;
      pendingAction[2] = -1;
      pendingAction[3] = -1;
      pendingAction[4] = -1;
   }

   static void firePending() {
      // Fires only once the player is on the stored map and the game screen is not busy; until
      // then the pending action stays set.
      if(pendingAction[0] != -1 && Utils.currentMap == pendingAction[0] && Utils.instance != null && !Utils.instance.isBusy()) {
         dispatchPending(pendingAction[0], pendingAction[1], pendingAction[2], pendingAction[3], pendingAction[4]);
         // Cleared after the call even when dispatchPending's own checks reject it, so each
         // pending action is attempted once.
         clearPending();
      }
   }

   /**
    * Rechecks map, session, instance and busy state. Kind 6 focuses the target; kind 7 navigates
    * with extra and target; any other kind navigates with -1 for both.
    */
   static void dispatchPending(int mapId, int x, int y, int target, int extra) {
      if(mapId != 0 && Utils.session != null && Utils.instance != null && !Utils.instance.isBusy() && Utils.currentMap == mapId) {
         Utils.beginAction();
         Utils.resetView();
         if(Utils.kindOf(target) == 6) {
            Utils.focusObject(target);
         } else if(Utils.kindOf(target) == 7) {
            Utils.instance.navigateTo(x, y, extra, target);
         } else {
            Utils.instance.navigateTo(x, y, -1, -1);
         }

      }
   }

   final boolean isSpecial() {
      return this.category == 2;
   }

   /**
    * First marks every slot whose amount reached its requirement, then sets state 5 only if all
    * slots are done; it never clears a done flag or lowers state. An empty slots array goes
    * straight to state 5.
    */
   private void checkCompletion() {
      this.clampProgress();

      int i;
      for(i = 0; i < this.slots.length; ++i) {
         if(this.slots[i][7] != 1 && this.slots[i][5] >= this.slots[i][1]) {
            this.slots[i][7] = 1;
         }
      }

      for(i = 0; i < this.slots.length; ++i) {
         if(this.slots[i][7] != 1) {
            return;
         }
      }

      this.state = 5;
      Utils.setTrackerState(this.handle, this.state);
   }

   /**
    * Only lowers amounts above the requirement; amounts below it, negative ones included, stay as
    * they are.
    */
   private void clampProgress() {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i][5] > this.slots[i][1]) {
            this.slots[i][5] = this.slots[i][1];
         }
      }

   }

   /**
    * Returns the first slot with that target id, so with duplicate ids later slots are never
    * found; -1 when none match.
    */
   int indexOfSlot(int slotId) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i][0] == slotId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Adds to the stored amount rather than replacing it, so passing the same items twice counts
    * them twice. Only item-flagged slots match by uid: type 2 adds the stack's power, type 3 adds
    * one, other types nothing; null entries are skipped.
    */
   final void updateFromItems(Actor[] items) {
      if(this.type != 1) {
         return;
      }

      for(int i = 0; i < items.length; ++i) {
         for(int j = 0; j < this.slots.length; ++j) {
            if(this.slots[j][6] == 1 && items[i] != null && items[i].uid == this.slots[j][0]) {
               switch(items[i].getType()) {
               case 1:
               default:
                  break;
               case 2:
                  Attack stack = (Attack)items[i];
                  this.slots[j][5] += stack.power;
                  break;
               case 3:
                  ++this.slots[j][5];
               }
            }
         }
      }

      this.checkCompletion();
   }
}
