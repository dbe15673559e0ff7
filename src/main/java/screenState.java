/*
 * Builds and runs a pop-up menu of up to twelve script-command items from a short array. The
 * constructor decodes each item's label, visibility condition, target id and flags, sizes the box
 * and maps visible rows to item indexes. onLayout then resolves each visible item's target id to a
 * ScriptCommand in the container. paint draws the visible rows numbered from 1 with the cursor row
 * highlighted, and handleCommand moves the cursor and dispatches the chosen command from keys,
 * direction input or pointer coordinates. The cursor, cursorY, contentWidth and contentHeight are
 * shared between these methods, and all placement assumes a 640 by 360 screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A Widget whose inherited container, type, groupId, posX and posY are filled by the data
 * constructor; the no-argument constructor leaves every array null.
 */
public final class screenState extends Widget {
    private int[] itemIds;           // первичные id (достаются, но почти не используются)
    private String[] labels;         // тексты пунктов
    /**
     * Per-item bit flags, tested with Widget.hasBits for 2 (open menu), 4 (run the container's
     * stack action after dispatch), 8 (side placement) and 32 (close menu).
     */
    private int[] itemFlags;
    private int[] itemTargets;       // id объекта-действия в контейнере
    /**
     * Commands resolved by onLayout from itemTargets; an entry stays null for hidden items or when
     * the target is missing or not of type 100, and handleCommand only activates non-null entries.
     */
    private ScriptCommand[] items;
    private boolean[] itemVisible;   // прошла ли строка фильтрацию
    /**
     * Set when data[4] is positive; the box is then centred on the 640 by 360 screen instead of
     * placed at posX, posY.
     */
    private boolean centered;
    /**
     * Index into the item arrays, not a visible row number; handleCommand keeps it on a visible
     * item where one exists.
     */
    private int cursor;
    /**
     * Absolute y of the cursor row, refreshed by paint, pointer hover and row selection, and
     * written into side-placed commands as vals[2].
     */
    private int cursorY;
    /**
     * Height of one row: font leading plus 12 px of padding.
     */
    private int rowHeight;
    /**
     * Sum of rowHeight over visible labelled items only, so it is 0 when nothing is shown and
     * paint draws nothing.
     */
    private int contentHeight;
    /**
     * Widest labelled item plus margins, at least 100; hidden items still widen it.
     */
    private int contentWidth;
    private MarkupTextFont font;
    /**
     * Fixed at 12, matching the 48 shorts the constructor reads in groups of four.
     */
    private int itemCount;
    /**
     * Nine slots filled with -1; slots past the last visible item keep -1, so a selected row with
     * no item yields -1.
     */
    private int[] visibleIndex;      // номер видимой строки → индекс пункта
    /**
     * 0 lets flag-8 items open to the right when they fit, otherwise left; 1 forces the left side
     * and lets direction 4 close; 2 prefers the right and lets direction 3 close.
     */
    private int sideMode = 0;
    /**
     * Pointer click states for one handleCommand call: NONE with no press, ARMED when press
     * coordinates exist, FIRED once the press lands on a visible row.
     */
    private static int STATE_NONE     = 0;
    private static int STATE_ARMED    = 1;
    private static int STATE_FIRED    = 2;

    screenState() {
    }

    /**
     * data[0..4] hold type, group id, x, y and the centring flag; data[5..52] hold twelve items of
     * four shorts each, so item k uses data[5+4k] to data[8+4k].
     */
    screenState(short[] data, GameLevel parent) {
        this.container = parent;
        this.type = data[0];
        this.groupId = data[1];
        this.posX = data[2];
        this.posY = data[3];
        this.font = Utils.fonts[0];
        this.contentWidth = 100;
        this.contentHeight = 0;
        // With a leading of 18, for example, each row is 30 px high.
        this.rowHeight = font.getLeading() + 12;
        this.centered = data[4] > 0;
        this.itemCount = 12;
        this.itemIds = new int[itemCount];
        this.labels = new String[itemCount];
        this.itemTargets = new int[itemCount];
        this.items = new ScriptCommand[itemCount];
        this.itemVisible = new boolean[itemCount];
        this.itemFlags = new int[itemCount];
        // Only nine visible rows can be mapped to items even though twelve items are decoded.
        this.visibleIndex = new int[9];
        Utils.fill(visibleIndex, -1);

        // Width of a one-character row number and its dot, matching the "n." prefix paint draws
        // before each label.
        int prefixWidth = font.getCharAdvance('9') + font.getCharAdvance('.');

        int idx = 0;
        // каждый пункт занимает 4 short: текст, условие, цель, флаги
        for (int p = 5; p < 53; p++) {
            // The loop index p also advances three times inside the body, so p is always at a
            // group start here; for p = 13, idx is (13 - 5) / 4 = 2.
            idx = (p - 5) / 4;
            // A negative string id means no label; itemIds then keeps its default 0 for that slot.
            if (data[p] >= 0) {
                this.itemIds[idx] = data[p];
                this.labels[idx] = Utils.getString(data[p]);
            } else {
                this.labels[idx] = null;
            }
            // Move from the label short to the condition short of the same item.
            p = p + 1;
            short condType = data[p];
            boolean visible;
            conditions:
            switch (condType) {
                // Condition -1 always shows the item and 33 always hides it; the cases up to 76
                // test only global player, timer or phase state.
                case -1:
                    visible = true;
                    break;
                case 33:
                    visible = false;
                    break;
                case 43:
                    visible = Settings.player.model.isEligible();
                    break;
                case 50:
                    // Conditions 50 and 58 make the same test: shown while the player model's flag
                    // is not set.
                    visible = !Utils.isFlagSet(Settings.player.model.flagIndex);
                    break;
                case 53:
                    visible = Settings.player.model.stage > 0;
                    break;
                case 54:
                    visible = Utils.isFlagSet(Settings.player.model.flagIndex);
                    break;
                case 55:
                    visible = Settings.player.model.stage == 4 || Settings.player.model.stage == 3;
                    break;
                case 56:
                    visible = Settings.player.model.stage == 0;
                    break;
                case 58:
                    visible = !Utils.isFlagSet(Settings.player.model.flagIndex);
                    break;
                case 59:
                    visible = Settings.player.model.isDead();
                    break;
                case 60:
                    visible = !Settings.player.model.isDead();
                    break;
                case 61:
                    // Conditions 61 and 62 both need the model's flag unset and split on whether
                    // Utils.timer is running.
                    visible = !Utils.isFlagSet(Settings.player.model.flagIndex) && !Utils.timer.isRunning();
                    break;
                case 62:
                    visible = !Utils.isFlagSet(Settings.player.model.flagIndex) && Utils.timer.isRunning();
                    break;
                case 64:
                    // Shown once the player's level reaches GameEntity.minLevel.
                    visible = GameEntity.minLevel <= Settings.player.model.level;
                    break;
                case 68:
                    visible = Settings.player.model.stage == 4;
                    break;
                case 75:
                    // Conditions 75 and 76 show the item only in phase 1 or phase 2 respectively.
                    visible = Utils.phase == 1;
                    break;
                case 76:
                    visible = Utils.phase == 2;
                    break;
                default: {
                    // hasData starts true, so any other condition shows the item when the
                    // container is null, its source level is not found, or no check below matches.
                    boolean hasData = true;
                    GameLevel srcLevel;
                    if (this.container != null && (srcLevel = Utils.findLevel(this.container.sourceLevelId)) != null) {
                        // These checks depend on which level opened the menu; each can only hide
                        // the item via break conditions, and if none fires control falls through
                        // to the entity checks below.
                        switch (srcLevel.levelId) {
                            case 3:
                                // In source level 3, condition 14 needs an item in the selected
                                // slot, 15 needs that slot empty, and 37 needs an item there with
                                // countOf of the slot at 0.
                                if (condType == 14 && Utils.slotItems[Utils.selectedSlot] == null) {
                                    visible = false;
                                    break conditions;
                                }
                                if (condType == 15 && Utils.slotItems[Utils.selectedSlot] != null) {
                                    visible = false;
                                    break conditions;
                                }
                                if (condType == 37 && (Utils.countOf(Utils.selectedSlot) > 0 || Utils.slotItems[Utils.selectedSlot] == null)) {
                                    visible = false;
                                    break conditions;
                                }
                                break;
                            case 22: {
                                // In level 22 the source entity's current data holds an Integer
                                // slot index at 0; condition 38 keeps the item only for the
                                // player's initial slot and 39 only for other slots.
                                Widget entry = srcLevel.findEntityById(this.container.sourceParam);
                                Vector itemInfo;
                                if (entry != null && entry.type == 2
                                        && (itemInfo = ((ItemListView) entry).getCurrentData()) != null && itemInfo.size() > 0) {
                                    int slotIdx = (Integer) itemInfo.elementAt(0);
                                    if (condType == 38 && slotIdx != Settings.player.model.initialSlot) {
                                        visible = false;
                                        break conditions;
                                    }
                                    if (condType == 39 && slotIdx == Settings.player.model.initialSlot) {
                                        visible = false;
                                        break conditions;
                                    }
                                }
                                break;
                            }
                            case 27:
                                // In level 27, condition 21 needs a pending quest or flag 3, and
                                // condition 22 needs flagsArr present with flagsArr[1] not equal
                                // to 1.
                                if (condType == 21 && Utils.pendingQuest == null && !Utils.isFlagSet(3)) {
                                    visible = false;
                                    break conditions;
                                }
                                if (condType == 22 && (Utils.flagsArr == null || Utils.flagsArr[1] == 1)) {
                                    visible = false;
                                    break conditions;
                                }
                                break;
                            case 28: {
                                Widget crossNode = srcLevel.findEntityById(this.container.sourceParam);
                                if (crossNode != null && crossNode.type == 2) {
                                    // Row of Utils.rules (or extraRules) for the source list's
                                    // displayed entry; only lists of type 2 are checked.
                                    int itemIndex = ((ItemListView) crossNode).getDisplayIndex();
                                    // Group-16 lists test Utils.rules: 22 hides when there are no
                                    // rules or rules[i][1] is 1, 23 hides with no rules, 21 hides
                                    // with no rules or with no pending quest and rules[i][3] at 0.
                                    // The break then skips the extraRules test below.
                                    if (crossNode.groupId == 16) {
                                        if (condType == 22 && (Utils.rules == null || Utils.rules.length == 0 || Utils.rules[itemIndex][1] == 1)) {
                                            visible = false;
                                            break conditions;
                                        }
                                        if (condType == 23 && (Utils.rules == null || Utils.rules.length == 0)) {
                                            visible = false;
                                            break conditions;
                                        }
                                        if (condType == 21 && (Utils.rules == null || Utils.rules.length == 0 || Utils.pendingQuest == null && Utils.rules[itemIndex][3] == 0)) {
                                            visible = false;
                                            break conditions;
                                        }
                                        break;
                                    }
                                    // Lists of other groups only test condition 23, against
                                    // Utils.extraRules.
                                    if (condType == 23 && (Utils.extraRules == null || Utils.extraRules.length == 0)) {
                                        visible = false;
                                        break conditions;
                                    }
                                }
                                break;
                            }
                        }
                        Widget entity;
                        // The entity is looked up by the container's source level and parameter;
                        // only entity types 2 and 5 have checks, so other types leave the item
                        // shown.
                        if ((entity = Utils.findEntity(this.container.sourceLevelId, this.container.sourceParam)) != null) {
                            switch (entity.type) {
                                case 2:
                                    // Type 2 entities are treated as ItemListView, and the
                                    // condition selects what is tested about their selection or
                                    // global state.
                                    switch (condType) {
                                        case 0:
                                            // Conditions 0 and 1 need a player model and group
                                            // membership; 0 shows only for the party leader and 1
                                            // only for other members.
                                            hasData = Settings.player != null && Settings.player.model != null ? Utils.isInGroup() && Utils.isPartyLeader() : false;
                                            break;
                                        case 1:
                                            hasData = Settings.player != null && Settings.player.model != null ? Utils.isInGroup() && !Utils.isPartyLeader() : false;
                                            break;
                                        case 31:
                                            // Conditions 31 and 32 show the item only in phase 0
                                            // or phase 1.
                                            hasData = Utils.phase == 0;
                                            break;
                                        case 32:
                                            hasData = Utils.phase == 1;
                                            break;
                                        case 34: {
                                            ItemListView listView;
                                            // Shown when the list has a selected text.
                                            hasData = ((listView = (ItemListView) entity).getSelectedText()) != null;
                                            break;
                                        }
                                        case 35:
                                            hasData = Utils.isInGroup();
                                            break;
                                        case 36:
                                            hasData = Utils.countItems() > 0;
                                            break;
                                        case 40: {
                                            ItemListView listView = (ItemListView) entity;
                                            // Conditions 40, 41, 42 and 67 need the displayed
                                            // index inside Utils.slotValues with a non-null entry
                                            // there; 41 also needs phase 1, 42 phase 0 and 67
                                            // phase 1 or 2.
                                            hasData = listView.getDisplayIndex() >= 0 && listView.getDisplayIndex() < Utils.slotValues.length && Utils.slotValues[listView.getDisplayIndex()] != null;
                                            break;
                                        }
                                        case 41: {
                                            ItemListView listView = (ItemListView) entity;
                                            hasData = Utils.phase == 1 && listView.getDisplayIndex() >= 0 && listView.getDisplayIndex() < Utils.slotValues.length && Utils.slotValues[listView.getDisplayIndex()] != null;
                                            break;
                                        }
                                        case 42: {
                                            ItemListView listView = (ItemListView) entity;
                                            hasData = Utils.phase == 0 && listView.getDisplayIndex() >= 0 && listView.getDisplayIndex() < Utils.slotValues.length && Utils.slotValues[listView.getDisplayIndex()] != null;
                                            break;
                                        }
                                        case 49:
                                            // Conditions 49, 51 and 52 need the player to be
                                            // carrying and test Utils.lastValue, which an earlier
                                            // condition-63 item may have set, against the first
                                            // item, the second item or either.
                                            hasData = !Settings.player.model.isCarrying() ? false : Settings.player.model.hasFirstItem(Utils.lastValue) || Settings.player.model.hasSecondItem(Utils.lastValue);
                                            break;
                                        case 51:
                                            hasData = !Settings.player.model.isCarrying() ? false : Settings.player.model.hasFirstItem(Utils.lastValue);
                                            break;
                                        case 52:
                                            hasData = !Settings.player.model.isCarrying() ? false : Settings.player.model.hasSecondItem(Utils.lastValue);
                                            break;
                                        case 63: {
                                            Vector currentData = ((ItemListView) entity).getCurrentData();
                                            // Condition 63 writes Utils.lastValue while the menu
                                            // is still being built, so an item with condition 49,
                                            // 51 or 52 that comes later in the data sees the value
                                            // set here. It needs getCurrentData to hold a String
                                            // at 0 and an Integer at 1; without them the item
                                            // is hidden.
                                            if (currentData == null || currentData.size() < 2) {
                                                hasData = false;
                                                break;
                                            }
                                            Utils.lastValue = (Integer) currentData.elementAt(1);
                                            // Shown when the name at index 0 is not found by
                                            // Utils.isContact, which is given the current contact
                                            // count.
                                            hasData = !Utils.isContact((String) currentData.elementAt(0), Utils.contacts.size());
                                            break;
                                        }
                                        case 65: {
                                            Vector currentData;
                                            if ((currentData = ((ItemListView) entity).getCurrentData()) != null && currentData.size() > 0) {
                                                // Shown when the list's name at 0 is not the local
                                                // player's; an empty or missing current data falls
                                                // through to the emptiness test.
                                                hasData = !Utils.isLocalPlayerName((String) currentData.elementAt(0));
                                                break;
                                            }
                                        }
                                        // без данных проверка идёт как для 66
                                        case 66:
                                            // Shown when the list is not empty.
                                            hasData = !((ItemListView) entity).isEmpty();
                                            break;
                                        case 67: {
                                            ItemListView listView = (ItemListView) entity;
                                            hasData = (Utils.phase == 1 || Utils.phase == 2) && listView.getDisplayIndex() >= 0 && listView.getDisplayIndex() < Utils.slotValues.length && Utils.slotValues[listView.getDisplayIndex()] != null;
                                            break;
                                        }
                                        case 69:
                                            // Conditions 69 to 71 need an itemCounts entry for the
                                            // displayed index; 70 also needs that index to be the
                                            // player's initial slot and 71 any other slot.
                                            hasData = Utils.itemCounts != null && Utils.itemCounts[((ItemListView) entity).getDisplayIndex()] != null;
                                            break;
                                        case 70:
                                            hasData = Utils.itemCounts != null && Utils.itemCounts[((ItemListView) entity).getDisplayIndex()] != null && ((ItemListView) entity).getDisplayIndex() == Settings.player.model.initialSlot;
                                            break;
                                        case 71:
                                            hasData = Utils.itemCounts != null && Utils.itemCounts[((ItemListView) entity).getDisplayIndex()] != null && ((ItemListView) entity).getDisplayIndex() != Settings.player.model.initialSlot;
                                            break;
                                        case 73: {
                                            ItemListView listView = (ItemListView) entity;
                                            // Conditions 77 and 80 split on parentScene.getLimit():
                                            // 77 shows for indexes below the count, and 80 for
                                            // indexes at or above it.
                                            hasData = srcLevel.parentScene != null && srcLevel.parentScene.entries != null && listView.getDisplayIndex() < srcLevel.parentScene.entries.length && srcLevel.parentScene.entries[listView.getDisplayIndex()] != null;
                                            break;
                                        }
                                        case 77: {
                                            ItemListView listView = (ItemListView) entity;
                                            hasData = srcLevel.parentScene != null && srcLevel.parentScene.entries != null && listView.getDisplayIndex() < srcLevel.parentScene.getLimit();
                                            break;
                                        }
                                        case 80: {
                                            ItemListView listView = (ItemListView) entity;
                                            hasData = srcLevel.parentScene != null && srcLevel.parentScene.entries != null && listView.getDisplayIndex() >= srcLevel.parentScene.getLimit();
                                            break;
                                        }
                                        default:
                                            // Any other condition on a type 2 entity shows the
                                            // item.
                                            hasData = true;
                                            break;
                                    }
                                    break;
                                case 5: {
                                    // Type 5 entities are treated as ListView; action is the
                                    // current item, which many checks require to be non-null.
                                    Actor action = ((ListView) entity).getCurrentItem();
                                    ListView listView = (ListView) entity;
                                    // Default outcome for the action-type checks below; conditions
                                    // with no matching test keep it and so show the item.
                                    boolean result = true;
                                    listChecks:
                                    switch (condType) {
                                        case 12:
                                            hasData = action != null && action.isActionItem() && !((ActionItem) action).isExtended();
                                            break;
                                        case 16:
                                            // Conditions 16, 17, 18 and 24 show the item for
                                            // Utils.stance 1, 2, 0 and 4; 19 and 20 also need
                                            // stance 0 with an empty or non-empty list.
                                            hasData = Utils.stance == 1;
                                            break;
                                        case 17:
                                            hasData = Utils.stance == 2;
                                            break;
                                        case 18:
                                            hasData = Utils.stance == 0;
                                            break;
                                        case 19:
                                            hasData = listView.getItemCount() == 0 && Utils.stance == 0;
                                            break;
                                        case 20:
                                            hasData = listView.getItemCount() != 0 && Utils.stance == 0;
                                            break;
                                        case 24:
                                            hasData = Utils.stance == 4;
                                            break;
                                        case 25:
                                            hasData = action != null && action.isObjectRecord();
                                            break;
                                        case 26:
                                            // Conditions 26, 27, 29 and 45 test stateFlags bits
                                            // 0x20, 0x08, 0x80 and 0x40 of the current item, and
                                            // each also needs stance 4 or 0.
                                            hasData = action != null && (action.stateFlags & 0x20) != 0 && (Utils.stance == 4 || Utils.stance == 0);
                                            break;
                                        case 27:
                                            hasData = action != null && (action.stateFlags & 8) != 0 && (Utils.stance == 4 || Utils.stance == 0);
                                            break;
                                        case 28:
                                            hasData = action != null && action.isStunned() && (Utils.stance == 4 || Utils.stance == 0);
                                            break;
                                        case 29:
                                            hasData = action != null && (action.stateFlags & 0x80) != 0 && (Utils.stance == 4 || Utils.stance == 0);
                                            break;
                                        case 30:
                                            // Shown in any stance other than 4 and 2.
                                            hasData = Utils.stance != 4 && Utils.stance != 2;
                                            break;
                                        case 45:
                                            hasData = action != null && (action.stateFlags & 0x40) != 0 && (Utils.stance == 4 || Utils.stance == 0);
                                            break;
                                        case 48:
                                            hasData = listView.getCurrentItem() != null;
                                            break;
                                        case 57:
                                            // Shown for an object record whose state is not 0.
                                            hasData = action != null && action.isObjectRecord() && ((ObjectRecord) action).state != 0;
                                            break;
                                        case 70:
                                            // Condition 70 here means something other than under
                                            // type 2: itemCounts must exist and the source level
                                            // must have a parent scene.
                                            hasData = Utils.itemCounts != null && srcLevel.parentScene != null;
                                            break;
                                        case 81:
                                            // Shown only when the source level id is 12.
                                            hasData = srcLevel.levelId == 12;
                                            break;
                                        default:
                                            // With no current item, every remaining condition
                                            // shows the item.
                                            if (action == null) {
                                                hasData = true;
                                                break;
                                            }
                                            // The remaining conditions depend on the current
                                            // item's type: 2 is handled as an Attack, 3 as an
                                            // ActionItem and 9 as an ObjectRecord; other types
                                            // keep result true.
                                            switch (action.getType()) {
                                                case 2: {
                                                    Attack attack = (Attack) action;
                                                    if (condType == 6) {
                                                        // For an Attack, condition 6 needs it solid and
                                                        // invulnerable with option 2 off, 7 needs it
                                                        // equipped, and 44 needs bit 1 of its flags.
                                                        result = attack.isSolid() && attack.isInvulnerable() && !GameEntity.hasOption(2);
                                                        break;
                                                    }
                                                    if (condType == 7) {
                                                        result = action.isEquipped();
                                                        break;
                                                    }
                                                    if (condType == 44) {
                                                        result = (action.flags & 1) != 0;
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    ActionItem handle = (ActionItem) action;
                                                    // For an ActionItem, 3 shows extended handles and 8
                                                    // equipped ones; 4 shows non-extended ones, except
                                                    // in source level 79, where it is hidden outright.
                                                    if (condType == 3) {
                                                        result = handle.isExtended();
                                                        break;
                                                    }
                                                    if (condType == 4) {
                                                        if (srcLevel.levelId == 79) {
                                                            hasData = false;
                                                            break listChecks;
                                                        }
                                                        result = !handle.isExtended();
                                                        break;
                                                    }
                                                    if (condType == 8) {
                                                        result = handle.isEquipped();
                                                        break;
                                                    }
                                                    if (condType == 9) {
                                                        // Condition 9 needs a slotValues first row with a
                                                        // non-negative first value and an unset extended
                                                        // field, together with isExtended() being true.
                                                        boolean hasSlot = handle.slotValues != null && handle.slotValues[0] != null && !handle.extended && handle.slotValues[0][0] >= 0;
                                                        result = hasSlot && handle.isExtended();
                                                        break;
                                                    }
                                                    if (condType == 10) {
                                                        // Condition 10 needs the extended field unset, a
                                                        // positive readCap for the handle's kind, and
                                                        // isExtended() true.
                                                        result = !handle.extended && ActionItem.readCap(handle.kind) > 0 && handle.isExtended();
                                                        break;
                                                    }
                                                    if (condType == 2) {
                                                        // An extended handle always shows a condition-2
                                                        // item, skipping the cell check.
                                                        if (handle.extended) {
                                                            hasData = true;
                                                            break listChecks;
                                                        }
                                                        result = ActionItem.readCell(handle.kind) == 10 && !handle.isUnusable();
                                                        break;
                                                    }
                                                    if (condType == 74) {
                                                        // Condition 74 shows only handles whose extended
                                                        // field is unset.
                                                        result = !handle.extended;
                                                    }
                                                    break;
                                                }
                                                case 9:
                                                    if (condType == 9) {
                                                        // Object records hide conditions 9 and 10; condition
                                                        // 72 sets hasData directly, showing records whose
                                                        // kind maps to a non-negative type.
                                                        result = false;
                                                        break;
                                                    }
                                                    if (condType == 10) {
                                                        result = false;
                                                        break;
                                                    }
                                                    if (condType == 72) {
                                                        hasData = action != null && ObjectRecord.typeOf(((ObjectRecord) action).kind) >= 0;
                                                        break listChecks;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Every path that did not leave listChecks early lands
                                            // here, so result decides the item.
                                            hasData = result;
                                            break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Every case of the default branch reports through hasData.
                    visible = hasData;
                    break;
                }
            }
            // Stored before the null-label check below, which may still hide the item.
            itemVisible[idx] = visible;
            p = p + 1;
            // The target id is resolved to a command only later, in onLayout.
            this.itemTargets[idx] = data[p];
            p = p + 1;
            this.itemFlags[idx] = data[p];
            if (this.labels[idx] == null) {
                // пункт без текста никогда не показывается
                this.itemVisible[idx] = false;
            } else {
                if (font != null) {
                    // Measures every labelled item, so a long hidden label still widens the box.
                    this.font.measure(this.labels[idx]);

                    // font.measure must come before getMaxLineWidth, which reads the last text
                    // set. Width grows for every labelled item, even hidden ones. For example, a
                    // line width of 150 and a prefixWidth of 14 give 204, which replaces the
                    // starting 100.
                    if (MarkupTextFont.getMaxLineWidth() + 40 + prefixWidth > this.contentWidth) {

                        this.contentWidth = MarkupTextFont.getMaxLineWidth() + 40 + prefixWidth;
                    }
                }
                // Only visible labelled items add height, matching the rows paint and getBounds
                // lay out.
                if (itemVisible[idx]) this.contentHeight += this.rowHeight;
            }
        }

        // visibleIndex[i] = реальный индекс i-го видимого пункта
        int visRow = 0;
        // Maps visible rows to item indexes in order; with items 0, 2 and 5 visible, visibleIndex
        // becomes {0, 2, 5, -1, ...}. A tenth visible item gets no slot.
        for (int i = 0; visRow < visibleIndex.length && i < itemCount; i++) {
            if (itemVisible[i]) {
                visibleIndex[visRow] = i;
                visRow++;
            }
        }
    }

    /**
     * Runs once per input step: selects a row from Utils.readCursor, moves the cursor on
     * directions 1 and 2, activates the cursor item from keys, runs the close checks, and
     * otherwise handles pointer hover, press and press-outside.
     */
    public final void handleCommand(int key) {
        // Guards the arrays indexed by cursor below.
        if (cursor < 0 || cursor >= itemCount) return;
        boolean handled = false;
        int selRow = Utils.readCursor();
        int realIdx = -1;
        // A row past the last visible item reads -1 from visibleIndex, so realIdx stays -1 and
        // nothing is selected.
        if (selRow >= 0) realIdx = visibleIndex[selRow];
        // инвариант: текущий пункт должен быть видимым
        if (!itemVisible[cursor]) cursor = nextVisible(cursor, 1);
        int mouseY;
        // A selected row moves the cursor to its item and sets cursorY from the row number;
        // centred menus use the centred top, e.g. contentHeight 90 gives (360 - 90) >> 1 = 135 and
        // row 2 with rowHeight 30 gives 195.
        if (realIdx >= 0) {
            mouseY = posY;
            if (centered) {
                mouseY = (360 - contentHeight) >> 1;
            }
            cursor = realIdx;
            cursorY = mouseY + selRow * rowHeight;
        }
        int layoutMode = -1; // -1 = нет действия, 0 = обычное, 1 = слева, 2 = справа от меню
        // Flag-8 items open their command beside the menu, so the side is chosen first: right when
        // posX + contentWidth + 100 fits within 640, left otherwise.
        if (Widget.hasBits(itemFlags[cursor], 8)) {
            int curX = posX;
            // The right side is used only if the menu plus 100 px fits in the 640 px width and
            // sideMode is not 1. With sideMode at a value other than 0, 1 or 2, keys cannot activate
            // a flag-8 item.
            if ((curX + contentWidth + 100) <= 640 && sideMode != 1) {
                if ((sideMode == 2 || sideMode == 0) &&
                    (GameLoopCanvas.isKeyPressed(4) || GameLoopCanvas.isKeyPressed(5) || GameLoopCanvas.isKeyPressed(18) || realIdx >= 0)) {
                    layoutMode = 2;
                }
            } else {
                // The left side accepts key 3 where the right side accepts key 4; keys 5, 18 and a
                // selected row activate either side.
                if (GameLoopCanvas.isKeyPressed(3) || GameLoopCanvas.isKeyPressed(5) || GameLoopCanvas.isKeyPressed(18) || realIdx >= 0) {
                    layoutMode = 1;
                }
            }
        } else if (GameLoopCanvas.isKeyPressed(5) || GameLoopCanvas.isKeyPressed(18) || realIdx >= 0) {
            // Plain items activate on key 5, key 18 or a selected row, with layout mode 0.
            layoutMode = 0;
        }

        // Directions 1 and 2 move the cursor up or down with wrap-around and take priority over
        // activation in the same call.
        if (Widget.isPassable(1)) {
            cursor = nextVisible(cursor, -1);
        } else if (Widget.isPassable(2)) {
            cursor = nextVisible(cursor, 1);
        } else if (layoutMode != -1 && items[cursor] != null && container != null) {
            if (Widget.hasBits(itemFlags[cursor], 2)) {
                // Flag 2 calls openMenu and flag 32 closeMenu; if both are set only openMenu runs.
                Utils.openMenu();
            } else if (Widget.hasBits(itemFlags[cursor], 32)) {
                Utils.closeMenu();
            }
            int levelId = container.sourceLevelId;
            if (layoutMode == 1 || layoutMode == 2) {
                if (items[cursor].getKind() == 3) {
                    // For a kind-3 command, values 1 to 3 receive the x edge, the cursor row's y
                    // and the side; e.g. posX 50 and contentWidth 204 give 254 on the right and 50
                    // on the left.
                    int[] vals = items[cursor].getValues();

                    if (layoutMode == 2) {
                        vals[1] = posX + contentWidth;
                    } else if (layoutMode == 1) {
                        vals[1] = posX;
                    }

                    vals[2] = cursorY;
                    vals[3] = layoutMode;
                    items[cursor].setValues(vals);
                }
            }
            // без уровня-источника команда получает id группы
            if (levelId >= 0) {
                // The command receives the container's source level and parameter.
                items[cursor].dispatchEvent(levelId, container.sourceParam);
            } else {
                items[cursor].dispatch(groupId);
            }

            if (Widget.hasBits(itemFlags[cursor], 4)) {
                // Flag 4 also runs the container's stack action after the dispatch.
                Utils.runAction(container.stackId);
            }
            // A handled activation skips the pointer block below.
            handled = true;
        }

        // Closing is checked even when an item was just activated. Key 19 always closes; direction
        // 3 closes only when sideMode is 2, and direction 4 only when sideMode is 1.
        if ((GameLoopCanvas.isKeyPressed(19) || Widget.isPassable(3) && sideMode == 2 || Widget.isPassable(4) && sideMode == 1) && container != null) {
            Utils.runAction(container.stackId);
        }

        // указатель: наведение выбирает пункт, нажатие активирует, нажатие мимо закрывает
        if (!handled) {
            // Any pointer coordinate counts: A and B hold a press, E and F the hover position.
            if (Widget.sysValueA != -1 || Widget.sysValueB != -1 || Widget.sysValueE != -1 || Widget.sysValueF != -1) {
                int clickState = STATE_NONE;
                // A press starts ARMED; if it lands on no visible row it stays ARMED and closes
                // the menu below.
                if (Widget.sysValueA != -1 && Widget.sysValueB != -1) {
                    clickState = STATE_ARMED;
                }
                int offX = posX;
                int offY = posY;
                if (centered) {
                    // Shift binds looser than minus, so this is (640 - contentWidth) >> 1;
                    // contentWidth 204 gives 218.
                    offX = 640 - contentWidth >> 1;
                    offY = 360 - contentHeight >> 1;
                }
                int drawY = 0;
                // Rows are walked in the same visible order paint uses, so drawY tracks each row's
                // top relative to offY.
                for (int row = 0; row < itemCount; row++) {
                    if (itemVisible[row]) {
                        // Hover moves the cursor before the press test, so a press and hover on
                        // the same row activate it in one call.
                        if (Utils.pointInRect(Widget.sysValueE, Widget.sysValueF, offX, offY + drawY, contentWidth, rowHeight)) {
                            cursor = row;
                            cursorY = offY + drawY;
                        }
                        if (Utils.pointInRect(Widget.sysValueA, Widget.sysValueB, offX, offY + drawY, contentWidth, rowHeight)) {
                            // A press activates only the row already under the cursor; a press on
                            // another row just counts as fired.
                            if (cursor == row && items[cursor] != null && container != null) {
                                int kind;
                                if (Widget.hasBits(itemFlags[cursor], 8)) {
                                    // Same side choice as the key path; sideMode values other than
                                    // 0, 1 or 2 give -1 when the right side fits, and the command
                                    // is then dispatched without side values.
                                    kind = posX + contentWidth + 100 <= 640 && sideMode != 1
                                            ? sideMode != 2 && sideMode != 0 ? -1 : 2 : 1;
                                } else {
                                    kind = 0;
                                }
                                if (Widget.hasBits(itemFlags[cursor], 2)) {
                                    Utils.openMenu();
                                } else if (Widget.hasBits(itemFlags[cursor], 32)) {
                                    Utils.closeMenu();
                                }
                                int levelId = container.sourceLevelId;
                                if ((kind == 1 || kind == 2) && items[cursor].getKind() == 3) {
                                    int[] vals = items[cursor].getValues();
                                    if (kind == 2) {
                                        vals[1] = posX + contentWidth;
                                    } else if (kind == 1) {
                                        vals[1] = posX;
                                    }
                                    vals[2] = cursorY;
                                    vals[3] = kind;
                                    items[cursor].setValues(vals);
                                }
                                if (levelId >= 0) {
                                    items[cursor].dispatchEvent(levelId, container.sourceParam);
                                } else {
                                    items[cursor].dispatch(groupId);
                                }
                                if (Widget.hasBits(itemFlags[cursor], 4)) {
                                    Utils.runAction(container.stackId);
                                }
                            }
                            // Set for any press on a visible row, so only presses outside all rows
                            // remain ARMED.
                            clickState = STATE_FIRED;
                        }
                        drawY += rowHeight;
                    }
                }
                if (clickState == STATE_ARMED) {
                    // A press outside the menu runs the container's stack action.
                    Utils.runAction(container.stackId);
                }
            }
        }
    }

    /**
     * Draws the frame and the visible rows in item order, each prefixed with its visible row
     * number, and highlights the cursor row.
     */
    public final void paint(Graphics g) {
        // With no visible labelled items there is nothing to draw, not even the frame.
        if (this.contentHeight <= 0) {
            return;
        }

        int offX = this.posX;
        int offY = this.posY;
        int rowNumber;

        if (this.centered) {
            // Same centring as handleCommand and getBounds, so hit tests match what is drawn.
            offX = 640 - this.contentWidth >> 1;
            offY = 360 - this.contentHeight >> 1;
        }

        paintTitleBar(g, offX, offY, this.contentWidth, this.contentHeight);
        int drawY = 0;
        rowNumber = 1;

        for (int i = 0; i < this.itemCount; i++) {
            // пропуск невидимых пунктов
            if (!itemVisible[i]) continue;
            // Label style passed to drawText: 1 for normal rows and 2 for the cursor row.
            int labelIdx = 1;
            if (this.cursor == i) {
                // Keeps cursorY current for key-driven cursor moves, which handleCommand then
                // writes into side-placed commands.
                this.cursorY = offY + drawY;
                // The highlight is inset 3 px on each side, so a 30 px row gets a 24 px bar.
                Utils.fillRect(g, offX + 3, offY + drawY + 3, contentWidth - 6, rowHeight - 6, 0xffb5cfff);

                labelIdx = 2;
            }

            // Numbers count visible rows from 1, so they need not match item indexes; the text is
            // vertically centred in the row.
            Utils.drawText(g, this.font, labelIdx, rowNumber + "." + this.labels[i], offX + 10, offY + drawY + (rowHeight >> 1), 6, false);
            drawY += this.rowHeight;
            rowNumber++;
        }

    }

    /**
     * Drops the label, target, command and visibility arrays; itemFlags, visibleIndex and
     * itemCount stay. paint, handleCommand, onLayout, setCursor and getBounds index these arrays,
     * so they need them to still be set.
     */
    public final void onUpdate() {
        this.itemIds = null;
        this.labels = null;
        this.itemTargets = null;
        this.items = null;
        this.itemVisible = null;
    }

    /**
     * Resolves each visible item's target id in the container; handleCommand checks the resolved
     * entries for null before activating them.
     */
    public final void onLayout() {
        for (int i = 0; i < this.itemCount; i++) {
            if (!itemVisible[i]) continue;
            Widget node = this.container.findEntityById(this.itemTargets[i]);
            if (node != null && node.type == 100) {
                this.items[i] = (ScriptCommand) node;
            }
        }

    }

    /**
     * Includes hidden labelled items, at least 100.
     */
    public final int getContentWidth() {
        return this.contentWidth;
    }

    /**
     * Counts only visible rows.
     */
    public final int getContentHeight() {
        return this.contentHeight;
    }

    /**
     * Найти следующий видимый пункт от start с шагом step (+1/-1).
     * Возвращает исходный если все невидимые (защита от бесконечного цикла).
     */
    private int nextVisible(int start, int step) {
        // Walks from the neighbour of start and wraps at both ends; the last position it checks is
        // start itself, so start 3 with step 1 checks 4 to 11, then 0 to 3.
        int i = start + step;
        int loops = 0;
        while (loops < itemCount) {
            // Wrap-around: before index 0 comes item 11, and after item 11 comes 0.
            if (i < 0) i = itemCount - 1; else if (i >= itemCount) i = 0;
            if (itemVisible[i]) return i;
            i += step;
            loops++;
        }
        // Reached only when no item is visible.
        return start;
    }

    /**
     * Явная установка cursor. Проверяет видимость — если
     * пункт скрыт или вне диапазона, no-op.
     */
    public final void setCursor(int idx) {
        // cursorY is not updated here; it follows on the next paint.
        if (idx < 0 || idx >= itemCount || !itemVisible[idx]) return;
        this.cursor = idx;

    }

    /** Возвращает bounds видимого пункта (абсолютные координаты на 640×360). */
    public final int[] getBounds(int idx) {
        // Walks visible items in paint order to find the row top; e.g. uncentred posY 40,
        // rowHeight 30, and idx the third visible item give {posX, 100, contentWidth, 30}.
        if (idx < 0 || idx >= itemCount || !itemVisible[idx]) return null;
        // A new array for each call.
        int[] r = new int[4];
        int offX = posX;
        int offY = posY;
        if (centered) {
            offX = (640 - contentWidth) >> 1;
            offY = (360 - contentHeight) >> 1;
        }
        int drawY = 0;
        for (int i = 0; i < itemCount; i++) {
            if (!itemVisible[i]) continue;
            if (i == idx) {
                int absY = offY + drawY;
                r[0] = offX; r[1] = absY; r[2] = contentWidth; r[3] = rowHeight;
                return r;
            }
            drawY += rowHeight;
        }
        return null;
    }

    /** Установить режим раскладки. */
    public final void setMode(int m) { this.sideMode = m; }
}
