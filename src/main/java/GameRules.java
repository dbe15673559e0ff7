/**
 * The rule bits of the place the player is in: 4 forbids owned skills, 8 every skill item.
 */
final class GameRules {
    static int rules;

    static boolean hasRule(int bit) {
        // With several bits combined, any one of them being set is enough.
        return (rules & bit) != 0;
    }
}
