/*
 * Draws a rectangular frame in one of seven styles chosen by a state value from the level data,
 * and moves a set of overlapping widgets along with it. On the first layoutChildren call, the
 * frame collects the widgets of its owning level whose rectangles intersect its bounds. It skips
 * widgets of its own group and widgets flagged 128. Each later call either hides the frame and
 * those widgets with flag 4096, or shows them at a new position shifted by the same offset.
 * activate switches the paint style to the title bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FrameWidget extends Widget {

    /**
     * Paint style, 0 to 6. Any other value paints nothing. It comes from data[13], and activate
     * replaces it with 6.
     */
    private int state;
    /**
     * Built once, on the first layoutChildren call, and then reused. Widgets added to the level
     * later are never picked up, but flagged or null entries are removed as they are found.
     */
    private Vector children;

    FrameWidget() {
    }

    FrameWidget(short[] data, GameLevel owner) {
        this.container = owner;
        loadFromData(data);
        this.state = data[13];
    }

    public final void handleCommand(int id) {
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                Widget.paintNestedFrames(g, this.posX, this.posY, this.width, this.height, Widget.highlightColors);
                break;
            case 1:
                Widget.paintNestedFrames(g, this.posX, this.posY, this.width, this.height, Widget.frameColors);
                break;
            case 2:
                Utils.fillRect(g, this.posX, this.posY, this.width, this.height, Widget.palette[3]);
                break;
            case 3:
                Utils.fillRect(g, this.posX, this.posY, this.width, this.height, Widget.palette[4]);
                break;
            case 4:
                paintBox(g, this.posX, this.posY, this.width, this.height, Widget.palette[18]);
                break;
            case 5:
                int x = this.posX;
                int y = this.posY;
                int w = this.width;
                // Style 5 draws a header strip as tall as the corner tile. For tileH 20, splitH is
                // 8, so 12 rows are filled with palette[5] and the lower 8 rows with palette[6].
                int tileW = Utils.cornerTiles[0].getModuleWidth(0);
                
                int tileH = Utils.cornerTiles[0].getModuleHeight(0);
                int splitH = tileH * 2 / 5;

                Utils.fillRect(g, x, y, w, tileH - splitH, Widget.palette[5]);
                Utils.fillRect(g, x, y + tileH - splitH, w, splitH, Widget.palette[6]);
                
                // Four lines at the top and four at the bottom form a bevel, each running from x +
                // 2 to x + w - 4. The corner tiles are drawn last so they cover the line ends.
                g.setColor(0xff000000);
                g.drawLine(x + 2, y, x + w - 4, y);
                g.setColor(Widget.palette[9]);
                g.drawLine(x + 2, y + 1, x + w - 4, y + 1);
                g.drawLine(x + 2, y + 3, x + w - 4, y + 3);
                g.setColor(Widget.palette[10]);
                g.drawLine(x + 2, y + 2, x + w - 4, y + 2);
                
                g.setColor(0xff000000);
                g.drawLine(x + 2, y + tileH - 1, x + w - 4, y + tileH - 1);
                g.setColor(Widget.palette[9]);
                g.drawLine(x + 2, y + tileH - 2, x + w - 4, y + tileH - 2);
                g.drawLine(x + 2, y + tileH - 4, x + w - 4, y + tileH - 4);
                g.setColor(Widget.palette[11]);
                g.drawLine(x + 2, y + tileH - 3, x + w - 4, y + tileH - 3);

                Utils.cornerTiles[0].drawImageFrame(g, 0, x, y, 0);
                Utils.cornerTiles[0].drawImageFrame(g, 0, x + w - tileW, y, 1);
                break;
            case 6:
                paintTitleBar(g, this.posX, this.posY, this.width, this.height);
                break;
        }
    }

    public final void onUpdate() {
    }

    public final void onLayout() {
    }

    public final void layoutChildren(boolean hidden, int newX, int newY) {
        int dx;
        int dy;
        int childCount;

        if (this.children == null) {
            this.children = new Vector();
            if (this.container != null) {
                Widget child;
                for (int i = 0; i < this.container.entityCount; i++) {
                    child = (Widget) this.container.entities.elementAt(i);
                    
                    // Utils.rect is shared scratch space, filled with this widget's rectangle only
                    // for the intersection test against the frame's bounds.
                    Utils.rect[0] = child.posX;
                    Utils.rect[1] = child.posY;
                    Utils.rect[2] = child.width;
                    Utils.rect[3] = child.height;
                    
                    // The frame has its own groupId, so it never collects itself.
                    if (child != null && child.groupId != this.groupId 
                            && !child.hasFlag(128)
                            && Utils.intersects(Utils.rect, this.bounds)) {
                        this.children.addElement(child);
                    }
                }
            }
        }

        childCount = this.children.size();
        dx = 0;
        dy = 0;

        // While hidden, only flag 4096 is set on the frame and its children; the position
        // changes only when the frame is shown again.
        if (hidden) {
            addFlag(4096);
        } else {
            removeFlag(4096);
            // The offset is how far the frame moves. For example, posX 10 and newX 30 give dx 20,
            // so each collected widget also moves 20 to the right.
            dx = newX - this.posX;
            dy = newY - this.posY;
            this.posX = newX;
            this.posY = newY;
            copyBoundsToArray();
        }

        if (childCount <= 0) {
            return;
        }

        // When hidden, dx and dy stay 0, so no widget moves.
        if (dx != 0 || dy != 0) {
            Widget child;
            for (int i = 0; i < childCount; i++) {
                child = (Widget) this.children.elementAt(i);
                if (child != null && !child.hasFlag(128)) {
                    child.posX += dx;
                    child.posY += dy;
                    child.copyBoundsToArray();
                } else if (child == null || child.hasFlag(128)) {
                    // Decrementing i makes the element that slides into slot i get checked next.
                    // Refreshing childCount stops the loop at the shorter size.
                    this.children.removeElementAt(i--);
                    childCount = this.children.size();
                }
            }
        }

        // The second pass hides or shows every remaining collected widget to match the frame.
        for (int i = 0; i < childCount; i++) {
            Widget child = (Widget) this.children.elementAt(i);
            if (child != null && !child.hasFlag(128)) {
                if (hidden) {
                    child.addFlag(4096);
                } else {
                    child.removeFlag(4096);
                    
                    // Type 2 widgets are treated as ItemListView and have their focus reset each
                    // time they are shown.
                    if (child.type == 2) {
                        ((ItemListView) child).resetFocus();
                    }
                    
                    // On showing, children that are not flagged 4 and still flagged 64 are laid
                    // out again, and flags 64 and 256 are then cleared.
                    if (!child.hasFlag(4) && child.hasFlag(64)) {
                        child.onLayout();
                        child.removeFlag(64);
                        child.removeFlag(256);
                    }
                }
            }
        }
    }

    /**
     * touchType is ignored. Afterwards paint draws the title bar.
     */
    public final void activate(int touchType) {
        this.state = 6;
    }
}
