/*
 * Scripted widget commands built from a short array. Type 100 holds an event kind with parameters
 * and, through dispatchEvent, sends them as a Vector payload via Utils.sendEvent. Type 101 is a
 * conditional rule: execute tests a bit mask of conditions on a source widget, then applies each
 * bit of an action mask to a target widget, taking one effect when every condition holds and the
 * opposite effect when one fails. Both widgets are looked up in the owning GameLevel by id.
 * lastText is shared between calls so that label text is only reset when it changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptCommand extends Widget {
    private int kind;
    /**
     * Parameters: for type 100 the kind's arguments, and for type 101 the seven rule slots
     * described above execute.
     */
    private int[] values;
    /**
     * Optional extra payload, appended as a single last element when an event is dispatched.
     */
    private Vector extras;
    /**
     * Last text written to a label by action bits 6 and 8, kept so that identical text is not set
     * again on every run.
     */
    private String lastText;
    /**
     * Text ids chosen by the on or off argument of action bit 4, so those arguments must lie in
     * 0..5.
     */
    private static int[] textIds;



    /**
     * Builds an empty event command with no container. values stay null until setValues or init
     * supplies them.
     */
    ScriptCommand(){
        lastText = "";
        type = 100;
    }

    /**
     * Reads s[0] as the type and s[1] as the group. For type 100 the kind is s[4] and its
     * arguments start at s[5]. For type 101 the seven rule slots are s[4]..s[10]. Other types keep
     * values null.
     */
    ScriptCommand(short[] s, GameLevel level) {
        lastText = "";
        container = level;
        type = s[0];
        groupId = s[1];
        switch (type) {
            case 100:
                kind = s[4];
                // The kind decides how many argument slots are allocated. Kinds not listed leave
                // values null, and their event payload then carries only the kind.
                switch (kind) {
                    case 2:
                    case 4:
                    case 13:
                    case 23:
                    case 112:
                    case 114:
                    case 143:
                    case 146:
                    case 150:
                    case 155:
                    case 156:
                    case 161:
                    case 163:
                    case 164:
                    case 171:
                    case 208:
                    case 300:
                    case 311:
                    case 320:
                    case 374:
                    case 388:
                    case 405:
                    case 424:
                    case 461:
                    case 554:
                    case 563:
                    case 587:
                    case 950:
                        values = new  int  [1];
                        break;

                    case 5:
                    case 18:
                    case 104:
                    case 153:
                    case 406:
                    case 451:
                    case 543:
                    case 550:
                        values = new  int  [2];
                        break;

                    case 3:
                    case 149:
                        values = new  int  [4];
                        break;

                    case 211:
                        values = new  int  [7];
                        break;
                }

                if(values!=null){

                    // At most five arguments are copied from s. Kind 3 has four slots and gets
                    // s[5]..s[8]. Kind 211 has seven slots, so values[5] and values[6] stay 0.
                    int ml=5>values.length?values.length:5;
                    for(int l=0;l<ml;l++) {
                        values[l] = s[l + 5];
                    }
                }
                break;

            case 101:
                values = new int[7];
                values[0] = s[4];
                values[1] = s[5];
                values[2] = s[6];
                values[3] = s[7];
                values[4] = s[8];
                values[5] = s[9];
                values[6] = s[10];

                break;
        }

    }

    // values: [0] source id, [1] condition mask, [2] condition argument,
    // [3] target id, [4] action mask, [5] argument when passed, [6] argument when failed
    public final void execute() {
        // Only type 101 rules run here; any other type, a missing container or null values makes
        // this a no-op.
        if (this.container != null && this.type == 101 && this.values != null) {
            Widget source = this.container.findEntityById(this.values[0]);
            Widget target = this.container.findEntityById(this.values[3]);
            int conditionMask = this.values[1];
            int conditionArg = this.values[2];
            boolean passed = true;

            // every condition whose bit is set must hold
            for (int bit = 0; bit < 15; ++bit) {
                // Bits 0..14 are tested in order, and a mask of 0 passes with no checks. A mask of
                // 3 asks for flag 4 to be both clear (bit 0) and set (bit 1), so with a source
                // present it never passes.
                if ((conditionMask & 1 << bit) != 0) {
                    boolean matched = false;
                    boolean holds;
                    // Bit 9 only tests the key given by the argument, so it works even when no
                    // source widget was found.
                    if (bit == 9) {
                        holds = GameLoopCanvas.isKeyPressed(conditionArg);
                    } else if (source == null) {
                        holds = false;
                    } else {
                        switch (bit) {
                            case 0:
                                matched = !source.hasFlag(4);
                                break;
                            case 1:
                                matched = source.hasFlag(4);
                                break;
                            case 2:
                                matched = source.hasFlag(8) || source.hasFlag(4096);
                                break;
                            case 3:
                                matched = !source.hasFlag(8) && !source.hasFlag(4096);
                                break;
                            case 4:
                                matched = source.isEmpty();
                                break;
                            case 5:
                                matched = source.isInSameGroup();
                                break;
                            case 6:
                                matched = source.isSelected(conditionArg);
                                break;
                            case 7:
                                matched = !source.isEmpty();
                                break;
                            case 8:
                                matched = source.isOnPreviousPage() || source.isOnNextPage();
                                break;
                            case 10:
                                // Bits 10 and 11 can only match when the source is type 2, an
                                // ItemListView. Its display index is checked for being unlocked
                                // (bit 10) or for having a rank of at least 0 (bit 11).
                                if (source.type == 2) {
                                    int index = ((ItemListView) source).getDisplayIndex();
                                    GameEntity current = Settings.player.model;
                                    matched = GameEntity.isUnlocked(index);
                                }
                                break;
                            case 11:
                                if (source.type == 2) {
                                    int index = ((ItemListView) source).getDisplayIndex();
                                    GameEntity current = Settings.player.model;
                                    matched = GameEntity.getRank(index) >= 0;
                                }
                                break;
                            case 12:
                                // one-shot trigger: consumed once it has been seen
                                if (source.type == 10 && (matched = ((Bounded) source).moved)) {
                                    ((Bounded) source).moved = false;
                                }
                                break;
                            case 13:
                                if (source.isInSameGroup()) {
                                    // Passes when the list index is at or past the parent scene's
                                    // limit, or when there is no parent scene.
                                    if (source.type == 2 && (this.container.parentScene == null
                                            || ((ItemListView) source).getDisplayIndex() >= this.container.parentScene.getLimit())) {
                                        matched = true;
                                    }
                                }
                                break;
                            case 14:
                                if (source.isInSameGroup()) {
                                    if (source.type == 2) {
                                        // Passes only when the bag has room, and only for a type 2
                                        // source in the same group.
                                        matched = Utils.hasFreeBagPlace();
                                    }
                                }
                                break;
                            default:
                                matched = false;
                                break;
                        }
                        holds = matched;
                    }

                    // The first failing condition stops the scan, so later bits are skipped. A
                    // pending bit 12 trigger is then left unconsumed.
                    if (!holds) {
                        passed = false;
                        break;
                    }
                }
            }

            int actionMask = this.values[4];
            int onArg = this.values[5];
            int offArg = this.values[6];

            // Every set action bit from 0 to 11 runs whether or not the conditions passed, and
            // passed only picks which effect applies. A null target skips all actions.
            for (int bit = 0; bit < 12; ++bit) {
                if ((actionMask & 1 << bit) != 0 && target != null) {
                    switch (bit) {
                        // Bits 0 and 1 are mirror images on flag 4: bit 0 clears it on pass and
                        // sets it on fail, while bit 1 does the reverse. Bits 2 and 3 pair the
                        // same way on flag 8.
                        case 0:
                            if (passed) {
                                target.removeFlag(4);
                            } else {
                                target.addFlag(4);
                            }
                            break;
                        case 1:
                            if (passed) {
                                target.addFlag(4);
                            } else {
                                target.removeFlag(4);
                            }
                            break;
                        case 2:
                            if (passed) {
                                target.addFlag(8);
                            } else {
                                target.removeFlag(8);
                            }
                            break;
                        case 3:
                            if (passed) {
                                target.removeFlag(8);
                            } else {
                                target.addFlag(8);
                            }
                            break;
                        case 4: {
                            int textId;
                            if (passed) {
                                // Picks textIds[onArg] on pass or textIds[offArg] on fail. A null
                                // string leaves the target's text as it is.
                                textId = textIds[onArg];
                            } else {
                                textId = textIds[offArg];
                            }

                            String text = Utils.getString(textId);
                            if (text != null) {
                                target.setText(text);
                            }
                            break;
                        }
                        case 5: {
                            Widget item;
                            if (passed) {
                                item = this.container.findEntityById(onArg);
                            } else {
                                item = this.container.findEntityById(offArg);
                            }

                            // Selection only happens when the looked-up widget is itself a type
                            // 100 command and the target is a type 3 Container.
                            if (item != null && item.type == 100 && target.type == 3) {
                                ((Container) target).setSelectedItem(item);
                            }
                            break;
                        }
                        case 6:
                            // Needs a pass, a type 5 ListView source and a type 1 TextWidget
                            // target. Any other case falls through to clear lastText below.
                            if (passed && source.type == 5 && target.type == 1) {
                                ListView list = (ListView) source;
                                TextWidget label = (TextWidget) target;
                                if (list != null && label != null) {
                                    Actor item = list.getCurrentItem();
                                    String text = "";
                                    // Group 6 shows the current item's name with its formatted
                                    // numbers. Display mode 4 shows the raw extraFlags instead.
                                    if (item != null && 6 == list.groupId) {
                                        switch (Utils.displayMode) {
                                            case 4:
                                                text = item.name + "  " + item.extraFlags;
                                                break;
                                            default:
                                                text = item.name + "  " + Utils.formatNumber(item.stateFlags, item.extraFlags);
                                                break;
                                        }
                                    }

                                    // Group 7 with an empty list shows the current item's own
                                    // bonus, where the bonus depends on its type. A non-empty list
                                    // shows the total summed over its slots.
                                    if (7 == list.groupId) {
                                        if (list.getItemCount() <= 0) {
                                            if (item != null) {
                                                int bonus = 0;
                                                switch (item.getType()) {
                                                    case 2:
                                                        bonus = ((Attack) item).getBonus();
                                                        break;
                                                    case 3:
                                                        bonus = ((ActionItem) item).getBonus();
                                                        break;
                                                    case 9:
                                                        bonus = item.extraFlags;
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                text = item.name + "  " + Utils.getString(764) + Utils.getString(760)
                                                        + Utils.getString(765) + "  " + Integer.toString(bonus) + Utils.formatNumber(1);
                                            }
                                        } else {
                                            int[] slots = list.getSlots();
                                            Actor[] items = list.getItems();
                                            int total = 0;

                                            for (int slot = 0; slot < slots.length; ++slot) {
                                                Actor slotItem;
                                                // A negative slot is empty and skipped. An attack
                                                // adds power times bonus, while action items and
                                                // type 9 items add their bonus as it is. For
                                                // example, an attack with power 2 and bonus 5 plus
                                                // an action with bonus 3 gives a total of 13.
                                                if (slots[slot] >= 0 && (slotItem = items[slots[slot]]) != null) {
                                                    switch (slotItem.getType()) {
                                                        case 2:
                                                            total += ((Attack) slotItem).power * ((Attack) slotItem).getBonus();
                                                            break;
                                                        case 3:
                                                            total += ((ActionItem) slotItem).getBonus();
                                                            break;
                                                        case 9:
                                                            total += slotItem.extraFlags;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }

                                            text = Utils.getString(764) + Utils.getString(761) + Utils.getString(765)
                                                    + "  " + Utils.getString(767) + total + Utils.formatNumber(1);
                                        }
                                    }

                                    // The label is written only when the text differs from the
                                    // last write, which avoids resetting the same text on every
                                    // run.
                                    if (!this.lastText.equals(text)) {
                                        label.setText(text);
                                        this.lastText = text;
                                    }
                                }
                                break;
                            }
                            // Clearing the cache makes sure the next passing run writes its text
                            // again, even if that text matches the old one.
                            this.lastText = "";
                            break;
                        case 7:
                            if (passed) {
                                // Notifies the container about the target only when the rule
                                // passed. A failure does nothing here.
                                this.onChildChanged(target);
                            }
                            break;
                        case 8:
                            if (source.type == 5) {
                                if (target.type != 1) {
                                    break;
                                }
                                ListView list = (ListView) source;
                                TextWidget label = (TextWidget) target;
                                if (list != null && label != null) {
                                    if (passed) {
                                        Actor item = list.getCurrentItem();
                                        String text = "";
                                        // Group 26 shows the item name. For a type 3 ActionItem
                                        // the name is formatted with the level-table entry when
                                        // the level lies inside the table, and "+rank" is appended
                                        // when the rank is non-zero, so rank 2 gives "Name+2".
                                        if (item != null && 26 == list.groupId) {
                                            text = item.name;
                                            if (item.getType() == 3) {
                                                ActionItem action = (ActionItem) item;
                                                if (action.level < Utils.levelTable.length) {
                                                    text = Utils.formatName(text, Utils.levelTable[action.level], false);
                                                }

                                                if (action.rank != 0) {
                                                    text = text + "+" + action.rank;
                                                }
                                            }
                                        }

                                        if (!this.lastText.equals(text)) {
                                            label.setText(text);
                                            this.lastText = text;
                                        }
                                    } else {
                                        // A failed rule blanks the label and resets the cache, so
                                        // a later pass writes its text again.
                                        label.setText("");
                                        this.lastText = "";
                                    }
                                }
                            }
                            break;
                        case 9:
                            // Acts only on a type 8 CarouselMenu, and only while the source has
                            // neither flag 8 nor flag 4096. A pass sets mode 0 and makes the menu
                            // the container's exit item; a fail sets mode 1 and clears the exit
                            // item.
                            if (target.type == 8 && !source.hasFlag(8) && !source.hasFlag(4096)) {
                                CarouselMenu menu = (CarouselMenu) target;
                                if (passed) {
                                    if (this.container != null) {
                                        menu.setMode(0);
                                        this.container.setExitItem(menu);
                                    }
                                } else if (this.container != null) {
                                    menu.setMode(1);
                                    this.container.setExitItem(null);
                                }
                            }
                            break;
                        case 10:
                            if (target.type == 10 && passed) {
                                // The source is fetched again by id as a Bounded. Its focus
                                // selects a row of pairTable, and column 1 of that row becomes the
                                // meter's focus.
                                Bounded entry = (Bounded) this.container.findEntityById(this.values[0]);
                                Bounded meter = (Bounded) target;
                                meter.setFocus(Utils.pairTable[entry.focus][1]);
                            }
                            break;
                        case 11:
                            // Disables menu item onArg on pass and enables it on fail. offArg
                            // plays no part in this action.
                            if (target.type == 8) {
                                CarouselMenu menu = (CarouselMenu) target;
                                if (passed) {
                                    menu.disableItem(onArg);
                                } else {
                                    menu.enableItem(onArg);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * The command code is ignored, and only type 101 rules react by running execute.
     */
    public final void handleCommand(int command) {
        switch(this.type) {
            case 101:
                execute();
                break;
            default:
                break;
        }

    }

    /**
     * Commands draw nothing and need no per-frame update or layout, so these hooks are empty.
     */
    public final void paint(Graphics graphics) {
    }

    public final void onUpdate() {
    }

    public final void onLayout() {
    }

    public final void dispatchEvent( int orderId,int eventId) {
        // The payload is the kind followed by each value as an Integer, then extras as one
        // element. Kind 5 with values {3, 7} sends [5, 3, 7]. Flag 256 marks a send, so kind 2
        // goes out only once while other kinds go out on every call.
        if (this.type == 100) {
            if (!hasFlag(256) || this.kind != 2) {
                Vector payload;
                (payload = new Vector()).addElement(new Integer(this.kind));
                if (this.values != null) {
                    for(int index = 0; index < this.values.length; ++index) {
                        payload.addElement(new Integer(this.values[index]));
                    }
                }

                if (this.extras != null) {
                    payload.addElement(this.extras);
                }

                Utils.sendEvent(orderId, eventId, payload);
                addFlag(256);
            }
        }
    }

    public final void dispatch(int eventId) {
        // Without a container the event goes to stack id -1.
        int stackId = -1;
        if (this.container != null) {
            stackId = this.container.stackId;
        }

        dispatchEvent(stackId, eventId);
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void setValues(int[] values) {
        this.values = values;
    }

    public final int[] getValues() {
        return this.values;
    }

    public final void setExtras(Vector extras) {
        this.extras = extras;
    }

    public final Vector getExtras() {
        // Created on first access, so callers always receive a Vector they can add to.
        if (this.extras == null) {
            this.extras = new Vector();
        }

        return this.extras;
    }

    /**
     * Replaces kind, values and extras together without resetting flag 256, so a kind 2 command
     * that has already sent stays silent.
     */
    public final void init(int kind, int[] values, Vector extras) {
        this.kind = kind;
        this.values = values;
        this.extras = extras;
    }

    static {
        textIds = new int[]{168, 173, 207, 915, 206, 1262};
    }
    }
