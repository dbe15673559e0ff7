/*
 * Game objects keep an id (uid), an icon, a cooldown in milliseconds and a bit mask of kind and
 * state flags here. create picks a concrete subclass from an id through classify, which passes on
 * the kind codes that Utils.kindOf reports, and register keeps actors in a shared ten-slot table
 * keyed by uid. startCooldown sets the cooldown and registers the actor, tick counts it down each
 * frame, and isReady and renderCooldown read it. Each flag predicate tests bits of the mask, and
 * getType ranks the kind bits into the same codes that classify uses.
 */
import javax.microedition.lcdui.Graphics;

abstract class Actor {
    String name;
    String description;
    String label;
    int uid;
    int kind;
    int stage;
    int iconSheet;
    int iconFrame;
    int cooldown;
    int cooldownTime;
    int flags;
    int stateFlags;
    int extraFlags;
    int priority;
    boolean dead;
    int strength;
    int speed;
    int range;
    int target;
    /**
     * Shared table filled by register: an actor goes into the lowest free slot, and once all ten
     * are taken, further actors are dropped without notice.
     */
    static Actor[] slots = new Actor[10];

    Actor() {
        super();
        dead = false;
        strength = 100;
        target = -1;
    }

    /**
     * Id 0 skips classification and gives a default Attack. classify can return 10, but this
     * switch has no case for it, so a text entry id returns null, as an unknown one does.
     */
    static Actor create(int id) {
        if (id == 0) {
            return new Attack();
        }

        switch (classify(id)) {
            case 2:
                return new Attack(id, -1, -1, -1);
            case 3:
                return new ActionItem(id, -1, -1, -1);
            case 4:
                return new TextItem(id);
            case 9:
                return new ObjectRecord(id, -1);
            default:
                return null;
        }
    }

    /**
     * The scan covers all ten slots even after it finds a free one, because a matching uid further
     * on must still stop the insert. Example: slot 0 is empty and slot 3 holds uid 7, so
     * registering another actor with uid 7 stores nothing. A null actor is ignored.
     */
    static void register(Actor actor) {
        if (actor == null) {
            return;
        }
        int slot = -1;
        int i = 0;
        while (i < 10) {
            if (slots[i] == null && slot == -1) {
                slot = i;
            }
            if (slots[i] != null && slots[i].uid == actor.uid) {
                return;
            }
            i = i + 1;
        }
        if (slot != -1) {
            slots[slot] = actor;
        }
    }

    /**
     * Only kinds 2, 3, 4, 9 and 10 pass through unchanged; any other kind maps to -1.
     */
    static int classify(int id) {
        switch (Utils.kindOf(id)) {
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 9:
                return 9;
            case 10:
                return 10;
            default:
                return -1;
        }
    }

    void drawAt(Graphics g, int xPos, int yPos) {
        Utils.drawSpriteAt(g, iconFrame, iconSheet, xPos, yPos);
    }

    void render(Graphics g, int xPos, int yPos) {
        drawAt(g, xPos, yPos);
    }

    /**
     * Draws the marker only while the cooldown is running, passing the full cooldownTime and the
     * remaining cooldown.
     */
    void renderCooldown(Graphics g, int xPos, int yPos) {
        boolean alive = isReady();
        if (!alive) {
            Utils.drawMarker(g, cooldownTime, cooldown, xPos, yPos);
        }
    }

    static void renderIcon(Graphics g, int xPos, int yPos) {
        Utils.drawMarker(g, 1, 1, xPos, yPos);
    }

    final String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    final int getKind() {
        return kind;
    }

    void startCooldown() {
        // The full cooldown restarts before registering.
        cooldown = cooldownTime;
        Actor.register(this);
    }

    void tick() {
        if (cooldown > 0) {
            // Cooldown counts down by the frame's milliseconds and may go negative, which still
            // counts as ready.
            cooldown = cooldown - GameLoopCanvas.frameDelta;
        }
    }

    boolean isReady() {
        return cooldown <= 0;
    }

    /**
     * Checks run in a fixed order, so an actor with several kind bits reports the first match:
     * text item, attack, action item, object record, then text entry.
     */
    final int getType() {
        if (isTextItem()) {
            return 4;
        }
        if (isAttack()) {
            return 2;
        }
        if (isActionItem()) {
            return 3;
        }
        if (isObjectRecord()) {
            return 9;
        }
        if (isTextEntry()) {
            return 10;
        }
        return -1;
    }

    final boolean isSolid() {
        if ((flags & 64) != 0) {
            return true;
        }
        return false;
    }

    final boolean isUnusable() {
        if ((flags & 8) != 0) {
            return true;
        }
        return false;
    }

    final boolean isUsable() {
        if ((flags & 0x20000000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isFrozen() {
        if ((flags & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The 0x200 bit matters only for action items.
     */
    final boolean isArmored() {
        if (isActionItem() && (flags & 0x200) != 0) {
            return true;
        }
        return false;
    }

    final boolean isAttack() {
        if ((flags & 0x10000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isActionItem() {
        if ((flags & 0x20000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isTextItem() {
        if ((flags & 0x40000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isSticky() {
        if ((flags & 0x2000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isObjectRecord() {
        if ((flags & 0x80000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isTextEntry() {
        if ((flags & 0x100000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A mask may carry several bits: addFlags sets each of them and removeFlags clears each of
     * them, leaving the other bits as they were.
     */
    final void addFlags(int m) {
        flags |= m;
    }

    final void removeFlags(int m) {
        flags &= ~m;
    }

    final boolean isInvulnerable() {
        // The bit that counts depends on the local player's model kind: kind 0 reads 0x4000000 and
        // any other kind reads 0x8000000. Settings.player and its model must be set before this is
        // called.
        return Settings.player.model.kind == 0 ? (flags & 0x4000000) != 0 : (flags & 0x8000000) != 0;
    }

    /**
     * True while the local player wears an item of this id in an equipment cell.
     */
    final boolean isEquipped() {
        return Inventory.countEquipped(uid) > 0;
    }

    /**
     * Unlike the other predicates, this one reads stateFlags rather than flags.
     */
    final boolean isStunned() {
        if ((stateFlags & 0x10) != 0) {
            return true;
        }
        return false;
    }

    abstract int attackOn(Settings config);

    /**
     * Base actors give no bonus; subclasses can override this.
     */
    int getBonus() {
        return 0;
    }
}
