import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on a map, one entry of SceneMap.slots: type, id, position in 24.8 fixed point, the
 * character it carries (model), its sprite, and a walk along a path. Units are pooled: a free
 * unit is used again through configure.
 *
 * values (SceneMap.loadSpritesData): [0] type, [1] id, [2] x and [3] y in pixels, [4] the count
 * n of the values after it, [5..5+n) parameters; for type 10008 entries [5] is the kind code and
 * [6] the count of items there; a unit whose sheet has brush slots picks the image of slot i with
 * parameter i.
 */
final class Settings {
    /** The local player's unit; its model is the local player's character (Utils.localPlayer). */
    static Settings player;
    /** Unit type of the local player's unit. */
    static final int PLAYER_TYPE = 10000;

    /** Walking speed in pixels per second. */
    private static final int WALK_SPEED = 96;
    /** A unit this far outside the view still counts as on screen (sprites reach past their point). */
    private static final int VIEW_MARGIN = 64;
    /** Units that moved since the last flushBatch, whose sort keys are out of date. */
    private static Vector moved = new Vector();

    int typeId;
    int id;
    int posX;
    int posY;
    /** Set when the unit is to be removed; SceneMap.update removes it once isAnimationDone allows. */
    boolean removing;
    /** Removal waits for isAnimationDone (the sprite's animation ending). */
    boolean waitsForAnimation;
    int sortRow;
    int sortCol;
    int sortDepth;
    GameEntity model;
    SceneMap map;
    Sprite sprite;
    int[] params;
    boolean moving;
    private boolean inUse;
    private boolean onScreen;
    /** Waypoints in pixels (x, y pairs) and the index of the next one. */
    private int[] waypoints;
    private int waypoint;
    private int targetId = -1;
    private int targetExtra;

    private Settings(SceneMap map) {
        this.map = map;
    }

    static Settings create(int[] values, SceneMap map) {
        Settings unit = new Settings(map);
        unit.configure(values);
        return unit;
    }

    /** Takes the unit (again) into use with values. */
    final void configure(int[] values) {
        typeId = values[0];
        id = values[1];
        // Positions are pixels shifted into 24.8 fixed point. For example, 100 px is stored as
        // 25600.
        posX = values[2] << 8;
        posY = values[3] << 8;
        // params is everything from index 5 to the end of values. The count in values[4] is not
        // read.
        params = new int[values.length > 5 ? values.length - 5 : 0];
        for (int i = 0; i < params.length; i++) {
            params[i] = values[5 + i];
        }
        inUse = true;
        // A pooled unit taken again must not keep its previous removal mark, walk or target.
        reset();
        // The unit is queued so flushBatch sorts it by its new position.
        moved.addElement(this);
        // the sprite sheet of the unit's type, its animation 0 looping
        sprite = new Sprite(Utils.unitSheet(typeId), 0, 0);
        sprite.play(0, -1, false);
        if (typeId == PLAYER_TYPE) {
            // Any unit of the player type becomes Settings.player, and a later one replaces it.
            player = this;
            model = Utils.localPlayer;
        }
    }

    /** Clears the removal mark, the walk and the target; position and look stay. */
    final void reset() {
        removing = false;
        waitsForAnimation = false;
        moving = false;
        waypoints = null;
        targetId = -1;
    }

    /** Drops everything the unit refers to; the map is being released. */
    final void release() {
        deactivate();
        map = null;
        sprite = null;
        params = null;
    }

    final boolean isFree() {
        return !inUse;
    }

    /** Start of the frame: the sprite's animation moves on. */
    final void prepare() {
        if (inUse && sprite != null) {
            sprite.advance();
        }
    }

    /** Whether the unit is on the view with top-left (viewX, viewY) and size viewW x viewH. */
    final void updateView(int viewX, int viewY, int viewW, int viewH) {
        int x = (posX >> 8) - viewX;
        int y = (posY >> 8) - viewY;
        // For example, with a view 240 wide, x from -63 to 303 still counts as on screen.
        onScreen = inUse && x > -VIEW_MARGIN && x < viewW + VIEW_MARGIN && y > -VIEW_MARGIN && y < viewH + VIEW_MARGIN;
    }

    /** A unit marked for removal may go once its sprite's animation has ended. */
    final boolean isAnimationDone() {
        return sprite == null || sprite.isFinished();
    }

    /** Removes the unit from the map; its pool entry becomes free. */
    final void deactivate() {
        inUse = false;
        removing = false;
        moving = false;
        waypoints = null;
        model = null;
        // Settings.player is cleared only when it is this unit.
        if (player == this) {
            player = null;
        }
    }

    /** The unit needs tick this frame: it is walking. */
    final boolean needsTick() {
        return inUse && moving;
    }

    /** The unit is drawn this frame: it is on screen. */
    final boolean needsDraw() {
        return inUse && onScreen;
    }

    /**
     * Walks towards the next waypoint at WALK_SPEED. At the last one the walk ends; the local
     * player then reports its target (MSG_INTERACT) to the server.
     */
    final void tick() {
        if (!moving || waypoints == null) {
            return;
        }
        // This is the step per frame in 24.8 units, with frameDelta in milliseconds. For example,
        // 50 ms gives 24576 * 50 / 1000 = 1228, about 4.8 px.
        int step = (WALK_SPEED << 8) * GameLoopCanvas.frameDelta / 1000;
        int dx = (waypoints[waypoint] << 8) - posX;
        int dy = (waypoints[waypoint + 1] << 8) - posY;
        // The distance is computed in doubles: in fixed point, dx * dx already passes the int
        // range at about 182 px.
        double distance = Math.sqrt((double) dx * dx + (double) dy * dy);
        // Within one step the unit snaps onto the waypoint instead of passing it. The rest of the
        // step is not carried into the next leg.
        if (distance <= step) {
            posX = waypoints[waypoint] << 8;
            posY = waypoints[waypoint + 1] << 8;
            waypoint += 2;
            if (waypoint >= waypoints.length) {
                moving = false;
                waypoints = null;
                if (this == player && targetId != -1) {
                    sendInteract();
                }
            }
        } else {
            posX += (int) (dx * step / distance);
            posY += (int) (dy * step / distance);
        }
        // The unit is queued on every tick, so moved can hold it several times. flushBatch only
        // recomputes the same keys.
        moved.addElement(this);
    }

    private void sendInteract() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = Utils.beginMessage(bytes, Utils.MSG_INTERACT);
            out.writeShort(targetId);
            out.writeShort(targetExtra);
            Utils.sendMessage(bytes);
        } catch (IOException e) {
        }
    }

    /**
     * Starts a walk to pixel (x, y) along the map's path (cells of 16 px), straight within the
     * unit's own cell; with no path (a blocked or unreachable cell) the unit stays. target (with
     * extra) is the object to reach, -1 for none.
     */
    final void walkTo(int x, int y, int target, int extra) {
        int[] path = null;
        if (map != null) {
            try {
                // findPath takes pixel coordinates. A RuntimeException from it counts as no path.
                path = map.findPath(posX >> 8, posY >> 8, x, y, 0);
            } catch (RuntimeException e) {
                path = null;
            }
        }
        // posX >> 12 is the pixel cell (>> 8, then >> 4). Without a path, a walk is only started
        // inside the unit's own cell.
        if (path == null && (x >> 4 != posX >> 12 || y >> 4 != posY >> 12)) {
            return;
        }
        // The path runs from the goal cell (index 0) back to the start cell, which is skipped;
        // the goal cell is replaced by the exact point.
        int cells = path == null ? 0 : (path.length >> 1) - 1;
        // No path, or a path of only the start cell, gives one waypoint: the exact point. For
        // example, 4 cells give cells 3: waypoints at cells 2 and 1, then (x, y).
        int count = cells > 0 ? cells : 1;
        waypoints = new int[count << 1];
        for (int k = 0; k < count - 1; k++) {
            int cell = (cells - 1 - k) << 1;
            // Intermediate waypoints are cell centres, cell * 16 + 8.
            waypoints[k << 1] = (path[cell] << 4) + 8;
            waypoints[(k << 1) + 1] = (path[cell + 1] << 4) + 8;
        }
        waypoints[(count - 1) << 1] = x;
        waypoints[((count - 1) << 1) + 1] = y;
        waypoint = 0;
        targetId = target;
        targetExtra = extra;
        moving = true;
    }

    final void draw(Graphics g, int viewX, int viewY) {
        if (sprite != null) {
            // a sheet with brush slots shows in each slot the image the unit's values pick
            if (sprite.anim instanceof TiledLayer) {
                for (int i = 0; i < params.length; i++) {
                    ((TiledLayer) sprite.anim).setFrame(i, params[i]);
                }
            }
            sprite.setPos((posX >> 8) - viewX, (posY >> 8) - viewY);
            sprite.paint(g);
        }
    }

    /** Draws the unit on a scene shown in a widget (view origin Utils.mapViewX/Y). */
    final void paint(Graphics g) {
        draw(g, Utils.mapViewX, Utils.mapViewY);
    }

    final int getKindCode() {
        return params != null && params.length > 0 ? params[0] : -1;
    }

    final int getItemCount() {
        return params != null && params.length > 1 ? params[1] : 0;
    }

    /** Selection as a choice on a scene: animation 1 while selected, 0 otherwise. */
    final void setActive(boolean selected) {
        if (sprite != null) {
            sprite.play(selected ? 1 : 0, -1, false);
        }
    }

    /** The sprite's current animation, 0 without a sprite. */
    final int getFrameIndex() {
        return sprite == null ? 0 : sprite.frame;
    }

    final boolean isDead() {
        return model != null && model.isDead();
    }

    /** The unit has a target. */
    final boolean hasTarget() {
        return targetId != -1;
    }

    final boolean isIdle() {
        return !moving;
    }

    /** The unit on this unit's map that it walks to or last reached, null when none. */
    final Settings getTarget() {
        // targetId outlives the walk, so this also finds the target already reached.
        if (map == null || map.slots == null || targetId == -1) {
            return null;
        }
        for (int g = 0; g < map.slots.length; g++) {
            for (int i = 0; i < map.slots[g].length; i++) {
                if (map.slots[g][i] != null && !map.slots[g][i].isFree() && map.slots[g][i].id == targetId) {
                    return map.slots[g][i];
                }
            }
        }
        return null;
    }

    /** The local player is walking; items and most skills wait until it stops. */
    static boolean isPlayerWalking() {
        return player != null && player.moving;
    }

    /**
     * Brings the sort keys of the units that moved up to date before the draw order is sorted:
     * cell row, cell column (16 px cells), then the pixel row.
     */
    static void flushBatch() {
        for (int i = 0; i < moved.size(); i++) {
            Settings unit = (Settings) moved.elementAt(i);
            // Sort keys come from the pixel position: row and column are pixels / 16, and depth is
            // the pixel row.
            unit.sortRow = (unit.posY >> 8) >> 4;
            unit.sortCol = (unit.posX >> 8) >> 4;
            unit.sortDepth = unit.posY >> 8;
        }
        moved.removeAllElements();
    }
}
