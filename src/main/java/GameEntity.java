/**
 * A character's data: the local player (Utils.localPlayer, and the model of the player's map
 * unit), another player, a pet made from an extended item, or an entity whose items a list
 * shows.
 */
final class GameEntity {
    /**
     * Lowest level allowed where the player is (menu condition 64).
     */
    static int minLevel;

    String name;
    /**
     * Free text, one item per line: line 0 the entity's own name, line 1 its base (species)
     * name, further lines its details.
     */
    String description;
    /** Class or category; an item of category 9 suits any tier. */
    int tier;
    /** Sub-kind 0 or 1, compared with an item's sub-kind (getSubKind). */
    int kind;
    int level;
    int hp;
    /** Energy spent by skills (getEnergy). */
    int energy;
    int exp;
    /** Restriction bits tested by hasOption. */
    int options;
    /** Progress stage 0 to 4 (menu conditions 53, 55, 56, 68). */
    int stage;
    /** Index of the state flag in Utils.flagsArr that the menu conditions test. */
    int flagIndex;
    int initialSlot;
    /** Row of TextItem.frameIds for this character. */
    int levelIndex;
    boolean eligible;
    boolean chatPermission;
    /** Ids of the two players linked to this one, -1 when none. */
    int firstLink = -1;
    int secondLink = -1;

    /** Equipment (9 cells), secondary cells and extra cells, shown by ListView modes. */
    Actor[] primaryItems;
    Actor[] secondaryItems;
    Actor[] extraItems;
    /** Stored entries; the first limit places are usable. */
    Actor[] entries;
    int limit;

    /** Text ids shared by the entities of one group. */
    int[] textIds;
    int counter;
    int timer;
    int key;
    String lastText;
    int dataIndex;

    /** Look as a choice: base animation, and the cycled display frame out of frameCount. */
    int animation;
    int displayFrame;
    int frameCount;
    private boolean highlighted;
    private boolean active;

    GameEntity() {
    }

    /** True if the local player's entity has restriction bit set. */
    static boolean hasOption(int bit) {
        // Without a local player, no restriction holds.
        return Utils.localPlayer != null && (Utils.localPlayer.options & bit) != 0;
    }

    /** True if place index of the local player's entries is usable. */
    static boolean isUnlocked(int index) {
        // Only the first limit places are usable. A place at or past limit is locked even when
        // entries is longer.
        return Utils.localPlayer != null && index >= 0 && index < Utils.localPlayer.limit;
    }

    /** Record index of the local player's entry at index, -1 when the place is empty. */
    static int getRank(int index) {
        GameEntity e = Utils.localPlayer;
        if (e == null || e.entries == null || index < 0 || index >= e.entries.length || e.entries[index] == null) {
            return -1;
        }
        // The record index is kept in the Actor's kind field.
        return e.entries[index].kind;
    }

    final void setLevel(int value) {
        level = value;
    }

    final void setHp(int value) {
        hp = value;
    }

    final void setEnergy(int value) {
        energy = value;
    }

    final void setExp(int value) {
        exp = value;
    }

    /** Line index of description, "" past its end. */
    private String line(int index) {
        if (description == null) {
            return "";
        }
        int start = 0;
        for (int i = 0; i < index; i++) {
            // indexOf gives -1 when no break is left, so start becomes 0, which here means the
            // line does not exist. For example, "a\nb" at index 2 gives "".
            start = description.indexOf('\n', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = description.indexOf('\n', start);
        return end < 0 ? description.substring(start) : description.substring(start, end);
    }

    /** The entity's own name (description line 0). */
    final String getOwnName() {
        return line(0);
    }

    /** The base name (description line 1). */
    final String getBaseName() {
        return line(1);
    }

    /** The details (description from line 2 on). */
    final String getDetails() {
        if (description == null) {
            return "";
        }
        // This skips the first two line breaks. With fewer than two there are no details. For
        // example, "n\nb\nx\ny" gives "x\ny".
        int start = description.indexOf('\n');
        if (start >= 0) {
            start = description.indexOf('\n', start + 1);
        }
        return start < 0 ? "" : description.substring(start + 1);
    }

    final int getHp() {
        return hp;
    }

    final boolean isDead() {
        return hp <= 0;
    }

    final int getEnergy() {
        return energy;
    }

    final boolean isEligible() {
        return eligible;
    }

    final boolean hasChatPermission() {
        return chatPermission;
    }

    /** True if another player is linked to this one. */
    final boolean isCarrying() {
        // -1 marks an empty link, so a player id of -1 never counts as linked.
        return firstLink != -1 || secondLink != -1;
    }

    final boolean hasFirstItem(Integer playerId) {
        // A null id never matches.
        return playerId != null && firstLink == playerId.intValue();
    }

    final boolean hasSecondItem(Integer playerId) {
        return playerId != null && secondLink == playerId.intValue();
    }

    /** Number of stored entries. */
    final int getChildCount() {
        int n = 0;
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] != null) {
                    n++;
                }
            }
        }
        return n;
    }

    final int getLimit() {
        return limit;
    }

    final void resetCounter(int value) {
        counter = value;
    }

    final void resetTimer(int value) {
        timer = value;
    }

    final int getKey() {
        return key;
    }

    final void setHighlighted(boolean on) {
        highlighted = on;
    }

    final void setActive(boolean on) {
        active = on;
    }

    /** Animation to play: the base one, or the next one for state 1 (focused) while active. */
    final int getFrameFor(int state) {
        // While inactive, this always returns the base animation. State is added as an offset.
        return animation + (active ? state : 0);
    }

    /** Per update while shown as the primary choice: turns the look one frame back while active. */
    final void selectPrevious() {
        // The frameCount check avoids a modulo by zero when the look has no frames.
        if (active && frameCount > 0) {
            // Adding frameCount - 1 instead of subtracting 1 keeps the result non-negative. For
            // example, with frameCount 4, frame 0 goes to 3.
            displayFrame = (displayFrame + frameCount - 1) % frameCount;
        }
    }

    /** Per update while shown as the secondary choice: turns the look one frame on while highlighted. */
    final void selectNext() {
        if (highlighted && frameCount > 0) {
            displayFrame = (displayFrame + 1) % frameCount;
        }
    }
}
