import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless host, on the test's class loader. */
final class Emulator {
    /**
     * Shared by every test class in the JVM; the first start() sets it and later calls reuse it.
     */
    private static Utils screen;

    static synchronized Utils start() throws Exception {
        if (screen == null) {
            // The system class loader lets the tests see the MIDlet's static fields; the record
            // store stays in memory; 640x360 is the size the tests assert.
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "640", "360", "MidletSample" });
            // Waits up to 2 s for the MIDlet to publish its canvas.
            for (int i = 0; i < 200 && MidletSample.mainScreen == null; i++) {
                Thread.sleep(10);
            }
            screen = MidletSample.mainScreen;
            // the headless host hides the canvas, so the loop stays paused until told it is shown
            Thread.sleep(300); // lets the host's start-up events (the hide among them) run first
            // Two more frames prove the loop is running, not just that it ran once before the
            // hide.
            int start = GameLoopCanvas.frameCount;
            for (int i = 0; i < 200 && GameLoopCanvas.frameCount < start + 2; i++) {
                screen.showNotify();
                Thread.sleep(10);
            }
        }
        return screen;
    }

    /** Waits until the loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        // Gives up after 500 x 2 ms, about 1 s, without failing, so a stalled loop shows up in the
        // caller's asserts.
        int end = GameLoopCanvas.frameCount + n;
        for (int i = 0; i < 500 && GameLoopCanvas.frameCount < end; i++) {
            // Every 100 ms the canvas is shown again.
            if (i % 50 == 49) {
                screen.showNotify(); // the host may hide the canvas again while it starts
            }
            Thread.sleep(2);
        }
    }

    /** Waits until the loop has finished this frame's update and sleeps before the next one. */
    static void betweenFrames() throws InterruptedException {
        frames(1);
        for (int i = 0; i < 500; i++) {
            for (Iterator t = Thread.getAllStackTraces().entrySet().iterator(); t.hasNext();) {
                StackTraceElement[] s = (StackTraceElement[]) ((Map.Entry) t.next()).getValue();
                // The loop thread is the one sleeping in a GameLoopCanvas method. Waiting one
                // frame first means this sleep follows a finished update.
                if (s.length > 1 && s[0].getMethodName().equals("sleep") && s[1].getClassName().equals("GameLoopCanvas")) {
                    return;
                }
            }
            Thread.sleep(1);
        }
    }

    /** A tap: the press lands between two updates, as a finger's does, and lasts two frames. */
    static void tap(int x, int y) throws InterruptedException {
        betweenFrames();
        // A press between updates is seen by exactly one update, as the pointer slots expect.
        screen.pointerPressed(x, y);
        frames(1);
        betweenFrames();
        screen.pointerReleased(x, y);
        frames(2);
    }

    /** A key press and release, as the keypad gives them. */
    static void key(int code) throws InterruptedException {
        screen.keyPressed(code);
        frames(1);
        screen.keyReleased(code);
        frames(2);
    }

    /** The native form the game shows instead of the canvas. */
    static Form form() throws InterruptedException {
        // Waits up to 1 s for the form to replace the canvas.
        for (int i = 0; i < 200 && !(GameLoopCanvas.display.getCurrent() instanceof Form); i++) {
            Thread.sleep(5);
        }
        return (Form) GameLoopCanvas.display.getCurrent();
    }

    /** Runs the shown form's command with this label, as its soft key does, and lets the loop run on. */
    static void command(String label) throws Exception {
        Displayable d = form();
        // These Displayable methods are not public, so they are reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) all.elementAt(i), d);
            }
        }
        frames(3);
    }

    /** Back to the start screen, a screen at a time, as its soft key closes each. */
    static void toStartScreen() throws InterruptedException {
        // The start screen is the bottom of the level stack and is never closed.
        while (Utils.levelStackSize > 1) {
            Utils.closeLevel(Utils.topLevel().stackId);
            frames(2);
        }
    }

    /** The start screen's button "#12" opens the chat screen, level 56. */
    static GameLevel openChat() throws InterruptedException {
        frames(3);
        tap(215, 294);
        return Utils.topLevel();
    }

    /** The newest line of a chat log channel. */
    static String lastLine(int channel) {
        String last = null;
        // Rows fill from 0, and the first null row ends the log.
        for (int i = 0; i < Utils.CHAT_ROWS && Utils.getChatMessage(channel, i) != null; i++) {
            last = Utils.getChatMessage(channel, i);
        }
        return last;
    }

    /** The pixels of a widget painted alone on a 640x360 image. */
    static int[] paint(Widget widget) {
        Image image = Image.createImage(640, 360);
        widget.paint(image.getGraphics());
        int[] rgb = new int[640 * 360];
        image.getRGB(rgb, 0, 640, 0, 0, 640, 360);
        return rgb;
    }
}
