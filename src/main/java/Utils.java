import javax.microedition.lcdui.Graphics;

/**
 * The game's main canvas: the loop's update and render for the whole program.
 */
public class Utils extends GameLoopCanvas {

    public Utils(Object midlet, Object display) {
        super(midlet, display);
    }

    void update() {
    }

    void render() {
        Graphics g = currentGraphics;
        g.setClip(0, 0, 640, 360);
        g.setColor(0);
        g.fillRect(0, 0, 640, 360);
    }

    // ==== A: drawing, text, input, arrays ====
    // ==== end A ====

    // ==== B: screen stack, game state, network/chat ====
    // ==== end B ====
}
