/**
 * The game session (Utils.session), made at login: its mode, and the selected entity of the
 * player's list (an index into Utils.entities, -1 for none).
 */
final class Session {
    static int selectedEntityIndex = -1;

    private int mode;

    Session(int mode) {
        this.mode = mode;
    }

    final int getMode() {
        return mode;
    }
}
