import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless host, on the test's class loader. */
final class Emulator {
    private static Utils screen;

    static synchronized Utils start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "640", "360", "MidletSample" });
            for (int i = 0; i < 200 && MidletSample.mainScreen == null; i++)
                Thread.sleep(10);
            screen = MidletSample.mainScreen;
            // the headless host hides the canvas, so the loop stays paused until told it is shown
            Thread.sleep(300); // lets the host's start-up events (the hide among them) run first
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
        int end = GameLoopCanvas.frameCount + n;
        for (int i = 0; i < 500 && GameLoopCanvas.frameCount < end; i++) {
            if (i % 50 == 49)
                screen.showNotify(); // the host may hide the canvas again while it starts
            Thread.sleep(2);
        }
    }

    /** A tap: the press lands between two updates, as a finger's does, and lasts two frames. */
    static void tap(int x, int y) throws InterruptedException {
        frames(1);
        Thread.sleep(20);
        screen.pointerPressed(x, y);
        frames(2);
        screen.pointerReleased(x, y);
        frames(2);
    }
}
