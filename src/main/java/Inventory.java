/**
 * The local player's bag (Utils.bag): item places, null for a free one. Counts an item
 * in the bag or among the player's equipment.
 */
final class Inventory {
    Actor[] items;

    Inventory(int size) {
        items = new Actor[size];
    }

    /** How many of item itemId the bag holds. */
    static int countInBag(int itemId) {
        // Without a bag the count is zero.
        return Utils.bag == null ? 0 : count(Utils.bag.items, itemId);
    }

    /** How many of item itemId the local player has equipped (primary and secondary cells). */
    static int countEquipped(int itemId) {
        GameEntity player = Utils.localPlayer;
        if (player == null) {
            return 0;
        }
        return count(player.primaryItems, itemId) + count(player.secondaryItems, itemId);
    }

    /** A stack (Attack) counts its charges, any other item one. */
    private static int count(Actor[] items, int itemId) {
        int n = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].uid == itemId) {
                    // A stack adds its charges, so two stacks of power 5 and one other item give
                    // 11. isAttack must mean the item is an Attack, or the cast fails.
                    n += items[i].isAttack() ? ((Attack) items[i]).power : 1;
                }
            }
        }
        return n;
    }
}
