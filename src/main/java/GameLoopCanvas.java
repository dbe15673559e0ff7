/*
 * Drives a fixed-rate game loop on its own thread and serves it static helpers for input, maths,
 * packed resources, strings and saved records. run() ages the key counters under the canvas lock,
 * measures frameDelta, calls the subclass's update(), then repaints so paint() calls render() with
 * currentGraphics set. Key and pointer events from the host land in static fields that the loop
 * reads and resets once per frame. The resource helpers read a chunked archive whose entries may
 * be LZMA-packed, and decode typed arrays and string tables from it. Nearly all state is static
 * and shared by every instance; startLoop() must run after construction, and loadResource or
 * loadFromBytes must run before any entry is read.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base canvas: runs the game loop, tracks key and pointer input, reads packed
 * resources and string tables, and stores records.
 */
public abstract class GameLoopCanvas extends Canvas implements Runnable {
    /**
     * Set by paint() just before render(), so render() and its helpers draw on the Graphics the
     * host passed for that paint; the field keeps the object after paint returns.
     */
    public static Graphics currentGraphics = null;
    /**
     * Starts the loop thread once: the constructor leaves runState at -1, so the first call goes
     * ahead, and later calls return while runState is 0 or above. It allocates the key arrays,
     * marks the ten pending-key slots empty, clears pointer state and seeds random from the clock.
     * runState is set to 0 before the thread starts because run() exits as soon as runState is
     * negative.
     */
    protected final void startLoop() {
        if (runState >= 0)
            return;
        // Default size only; sizeChanged() overwrites these when the host reports the real size.
        screenWidth = 640;
        screenHeight = 360;
        // Both arrays are indexed by action slot, so every value keyToAction returns must be below
        // countLimit (25).
        keyState = new byte[countLimit];
        keyCounts = new byte[countLimit];
        pendingKeys = new byte[10];
        prevPendingKeys = new byte[10];
        if (prevPendingKeys != null && pendingKeys != null)
            for (int i = 0; i < prevPendingKeys.length; i++) {
                // -1 marks a free slot; keyPressed puts a press in the first slot holding a
                // negative value.
                prevPendingKeys[i] = -1;
                pendingKeys[i] = -1;
            }
        clearPointerState();
        // An existing Random is reseeded instead of replaced, so code holding the random reference
        // keeps the same object.
        long seed = System.currentTimeMillis();
        if (random == null)
            random = new Random(seed);
        else
            random.setSeed(seed);
        // Must be set before the thread starts: run() loops only while runState is 0 or more.
        runState = 0;
        Thread thread = new Thread(this);
        thread.start();
    }
    /**
     * Guard shared by paint() and run(): while true, paint() does nothing, so a paint arriving
     * during a render does not call render() a second time.
     */
    private static boolean painting;
    /**
     * Time the current frame is measured from; run() takes the time spent since it off the frame
     * duration before sleeping.
     */
    private long nextFrameTime;

    /**
     * Stores the MIDlet and Display, asks for this canvas to be current in full-screen mode, and
     * builds the two key tables. keyToAction looks in keyMap first and falls back to
     * defaultKeyMap, so a code in both uses keyMap's slot. Codes 48 to 57 are Canvas.KEY_NUM0 to
     * KEY_NUM9, 35 is KEY_POUND and 42 is KEY_STAR.
     */
    public GameLoopCanvas(Object midletObj, Object displayObj) {
        instance = this;
        // The loop is not running until startLoop(). painting starts as true so paint() ignores any
        // repaint that arrives before run() clears it.
        runState = -1;
        painting = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        applyFullScreen();
        defaultKeyMap = new Hashtable();
        // key codes mapped to action slots
        keyMap = new Hashtable();
        // Digits 2, 8, 4 and 6 map to slots 1, 2, 3 and 4, the same slots defaultKeyMap gives
        // codes -1, -2, -3 and -4, and digit 5 shares slot 5 with -5, so each digit and its
        // partner code drive one action.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        defaultKeyMap.put(new Integer(-5), new Integer(5));
        defaultKeyMap.put(new Integer(-1), new Integer(1));
        defaultKeyMap.put(new Integer(-2), new Integer(2));
        defaultKeyMap.put(new Integer(-3), new Integer(3));
        defaultKeyMap.put(new Integer(-4), new Integer(4));
        // Both timestamps start at construction time; resume() resets them again after a pause.
        lastFrameMillis = System.currentTimeMillis();
        nextFrameTime = lastFrameMillis;
    }

    /**
     * Called once per frame on the loop thread after keyState and frameDelta are updated; an
     * exception thrown here is printed and ends the loop.
     */
    abstract void update();

    /**
     * Called from paint() on the host's paint thread with currentGraphics set; an exception thrown
     * here also ends the loop.
     */
    abstract void render();

    /**
     * Only sets the flag; run() then sleeps 1 ms per pass without updating or repainting until
     * resume() clears it.
     */
    protected void pause() {
        if (!isPaused) {
            isPaused = true;
        }
    }

    /**
     * Resets every timestamp to now so the first frame after a pause gets a frameDelta near 0, not
     * the whole paused time. Keys are cleared so keys held across the pause do not register. The
     * canvas is not asked to be shown again: resume runs while it is being shown (or asked to be),
     * and a second request makes the host hide it again afterwards, which pauses the loop.
     */
    protected void resume() {
        if (isPaused) {
            long now;
            timeMs = now = System.currentTimeMillis();
            lastFrameMillis = now;
            nextFrameTime = now;
            isPaused = false;
            setFullScreenMode(true);
            // Skipped while painting is true, which includes the time before run() first clears
            // it.
            if (!painting)
                repaint();
            clearKeys();
        }
    }

    /**
     * The host calls this when the canvas leaves the screen; the loop then idles until
     * showNotify() resumes it.
     */
    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        resume();
    }

    /**
     * Only records the new size; nothing here resizes buffers or asks for a repaint.
     */
    public void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * setCurrent is skipped when this canvas is already current; full-screen mode is set either
     * way.
     */
    private void applyFullScreen() {
        // 强制设置为当前显示屏
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        // 此时才设置全屏模式
        setFullScreenMode(true);
    }

    /**
     * Runs frames until runState goes negative, then drops the key arrays and sprite cache and
     * tells the MIDlet it is destroyed, so ending the loop ends the application. Each pass ages
     * the key counters, moves pendingKeys to prevPendingKeys, measures frameDelta, calls update(),
     * resets one-shot pointer fields, repaints and sleeps for what is left of frameDurationMs
     * (1000 / 16 = 62 ms).
     */
    public void run() {
        try {
            // The constructor already asked for this canvas to be current; asking again before the
            // host has shown it makes the host hide it, and the loop would stay paused.
            setFullScreenMode(true);
            painting = false;
            for (; runState >= 0; ) {
                // Paused passes do no work and sleep 1 ms, checking isPaused and runState each
                // time; nextFrameTime is kept from pointing into the future.
                if (isPaused) {
                    nextFrameTime = Math.min(nextFrameTime,
                            System.currentTimeMillis());
                    Thread.sleep(1L);
                    continue;
                }
                // keyCounts encoding: 0 is idle, a positive value is the number of frames held
                // (capped at 126), and a negative value means released since the last frame.
                // keyState gets this frame's value, so a 1 there means pressed on this frame only.
                // The key events lock the same canvas, so none is lost between read and write.
                synchronized (this) {
                    for (int i = 0; i < countLimit; i++) {
                        keyState[i] = keyCounts[i];
                        // Example for an ordinary slot: a press sets the count to 1; this frame
                        // keyState reads 1 and the count becomes 2; the next frame reads 2. A
                        // release turns 2 into -2; the next frame reads -2 and the count drops to
                        // 0.
                        if (keyCounts[i] != 0)
                            if (keyCounts[i] < 0) {
                                keyCounts[i] = 0;
                            } else if (keyCounts[i] < 126) {
                                // For slot 18 or higher a press gives keyState 1 and a count of 1
                                // + 1 = 2 negated to -2, so the next frame reads -2 and the one
                                // after reads 0, with no release event needed.
                                keyCounts[i]++;
                                // soft key slots (18 and up) are released after one frame
                                if (i >= 18)
                                    keyCounts[i] = (byte) -keyCounts[i];
                            }
                    }
                }
                // This frame's presses move to prevPendingKeys in the order they arrived, which is
                // where update() can see them; pendingKeys is reset to -1 for the presses of the
                // next frame.
                for (int j = 0; j < pendingKeys.length; j++) {
                    prevPendingKeys[j] = pendingKeys[j];
                    pendingKeys[j] = -1;
                }
                // While keyLockMs is positive every key is cleared each frame. The value
                // 0x7fffffff never counts down, so it blocks input until other code changes it;
                // any other value counts down by the previous frame's frameDelta, because
                // frameDelta is recomputed just below.
                if (keyLockMs > 0) {
                    if (keyLockMs != 0x7fffffff)
                        keyLockMs -= frameDelta;
                    clearKeys();
                }
                // frameDelta is clamped to 0..1000 ms, so a clock step backwards or a long stall
                // never gives update() a negative step or more than a second. Example: 1500 ms
                // since the last frame gives 1000.
                frameDelta = (int) ((timeMs = System.currentTimeMillis()) - lastFrameMillis);
                if (frameDelta < 0)
                    frameDelta = 0;
                if (frameDelta > 1000)
                    frameDelta = 1000;
                lastFrameMillis = timeMs;
                // elapsedMs sums the clamped deltas, so it can fall behind wall time after a
                // stall, and paused time never enters it because resume() resets lastFrameMillis.
                elapsedMs += frameDelta;
                frameCount++;
                // After an exception the rest of this pass still runs (pointer reset, repaint,
                // sleep); runState -1 then stops the for condition.
                try {
                    update();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    runState = -1;
                }
                // Press and release points last for exactly one update(); a drag point stays while
                // the pointer is down, so each update() sees the latest position.
                if (!pointerDown) {
                    dragX = -1;
                    dragY = -1;
                }
                releaseX = -1;
                releaseY = -1;
                pressX = -1;
                pressY = -1;
                // repaint() only queues a paint; with serviceRepaintsEnabled, serviceRepaints()
                // waits for it, so render() draws this update's state before the thread sleeps.
                repaint();
                if (serviceRepaintsEnabled)
                    serviceRepaints();
                // Sleeps for frameDurationMs minus the time spent since nextFrameTime, but at
                // least 1 ms so the thread always yields. Example: with a 62 ms frame, 20 ms spent
                // gives a 42 ms sleep and 70 ms spent gives 1 ms.
                long now = System.currentTimeMillis();
                nextFrameTime = Math.min(nextFrameTime, now);
                Thread.sleep(Math.max(1L, frameDurationMs - (now - nextFrameTime)));
                nextFrameTime = System.currentTimeMillis();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            runState = -1;
        }
        // Reached when runState goes negative or the loop itself throws, for example when a sleep
        // is interrupted.
        keyState = null;
        keyCounts = null;
        spriteCache = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * Runs render() unless painting is already true, which holds from construction until run()
     * starts and while a render is in progress; an exception from render() ends the loop.
     */
    public void paint(Graphics graphics) {
        if (!painting) {
            painting = true;
            try {
                currentGraphics = graphics;
                render();
            } catch (Exception exception) {
                exception.printStackTrace();
                runState = -1;
            }
            painting = false;
        }
    }

    /**
     * When false, run() queues repaints without waiting for them, so render() may run while the
     * next update() is in progress.
     */
    public static final void setServiceRepaints(boolean enabled) {
        serviceRepaintsEnabled = enabled;
    }

    /**
     * Synchronized on the canvas like the counter loop in run(), so no press is lost between its
     * read and write. A press is ignored while its action's count is positive, which also drops a
     * second key mapped to an action already held. A negative count (released but not yet seen by
     * run) restarts at 1, so a quick release and press still shows as a new press. The action also
     * goes into the first free pendingKeys slot; when all ten are used it counts but is not
     * queued.
     */
    protected synchronized void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte action = keyToAction(keyCode);
        // keyCounts is null before startLoop() and after run() ends, so presses at those times are
        // ignored.
        if (keyCounts == null || keyCounts[action] > 0)
            return;
        if (keyCounts[action] < 0)
            keyCounts[action] = 0;
        if (keyCounts[action] < 126)
            keyCounts[action]++;
        if (pendingKeys == null)
            return;
        if (pendingKeys.length < 10)
            pendingKeys = new byte[10];
        for (int i = 0; i < 10; i++)
            if (pendingKeys[i] < 0) {
                pendingKeys[i] = action;
                return;
            }

    }

    /**
     * Negates the positive count so run() reports the release for one frame and then zeroes it; a
     * release with no recorded press (count 0 or already negative) is ignored. Example: a count of
     * 6 becomes -6, keyState shows -6 on the next frame, then 0.
     */
    protected synchronized void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if (keyCounts == null)
            return;
        if (keyCounts[action] <= 0) {
            return;
        } else {
            keyCounts[action] = (byte) -keyCounts[action];
            return;
        }
    }

    /**
     * pressX and pressY are set only when the pointer was up, so a further press event while it is
     * down keeps the first press point; the drag point always follows.
     */
    protected void pointerPressed(int x, int y) {
        dragX = x;
        dragY = y;
        if (!pointerDown) {
            pressX = x;
            pressY = y;
        }
        pointerDown = true;
    }

    /**
     * A release also clears any press point update() has not seen yet, so a press and release
     * within one frame reaches update() only as a release.
     */
    protected void pointerReleased(int x, int y) {
        dragX = -1;
        dragY = -1;
        pointerDown = false;
        releaseX = x;
        releaseY = y;
        pressX = -1;
        pressY = -1;
    }

    /**
     * A drag marks the pointer down, so run() keeps the drag point each frame until
     * pointerReleased clears it.
     */
    protected void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        pointerDown = true;
    }

    /**
     * Puts every pointer field back to -1, the marker hasPressed, hasReleased and isDragging test
     * for.
     */
    public static void clearPointerState() {
        dragX = -1;
        dragY = -1;
        pointerDown = false;
        releaseX = -1;
        releaseY = -1;
        pressX = -1;
        pressY = -1;
    }

    /**
     * Each of the three checks tests both coordinates against -1; press and release points stay
     * set until run() resets them after the next update().
     */
    static boolean hasReleased() {
        return releaseX != -1 && releaseY != -1;
    }

    static boolean isDragging() {
        return dragX != -1 && dragY != -1;
    }

    static boolean hasPressed() {
        return pressX != -1 && pressY != -1;
    }

    static final int getPressX() {
        return pressX;
    }

    static final int getPressY() {
        return pressY;
    }

    static final int getReleaseX() {
        return releaseX;
    }

    static final int getReleaseY() {
        return releaseY;
    }

    static final int getDragX() {
        return dragX;
    }

    static final int getDragY() {
        return dragY;
    }

    /**
     * Binds keyCode to action in keyMap, replacing any earlier binding; since keyMap is checked
     * before defaultKeyMap, this can also take over a code defaultKeyMap holds. The action must
     * stay below countLimit because it indexes keyCounts.
     */
    public static void mapKey(boolean flag, int keyCode, int action) {
        Integer key = new Integer(keyCode);
        if (keyMap.get(key) != null)
            keyMap.remove(key);
        keyMap.put(key, new Integer(action));
    }

    /**
     * Returns slot 0 for an unmapped code and before keyMap exists, so every unknown key shares
     * slot 0 and still registers as a press there.
     */
    private static byte keyToAction(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMap == null)
            return 0;
        Integer mapped;
        if ((mapped = (Integer) keyMap.get(key)) != null)
            return mapped.byteValue();
        Integer fallback;
        if ((fallback = (Integer) defaultKeyMap.get(key)) != null)
            return fallback.byteValue();
        return 0;
    }

    /**
     * Zeroes the snapshot and the live counters, so a held key reads as not held; its later
     * release is ignored because the count is 0, and only a fresh press registers.
     */
    public static void clearKeys() {
        if (keyState == null || keyCounts == null)
            return;
        for (int i = 0; i < countLimit; i++) {
            keyState[i] = 0;
            keyCounts[i] = 0;
        }
    }

    /**
     * True only on the frame the action was first pressed (count 1), not while it is held. Throws
     * if called before startLoop() allocates keyState.
     */
    public static boolean isKeyPressed(int action) {
        // With stateEnabled false every query reports no key pressed.
        if (!stateEnabled) {
            return false;
        }

        if (keyState[action] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the snapshot array itself, following the encoding in run(): 1 just pressed, above 1
     * held, negative just released, 0 idle.
     */
    static byte[] getKeyStates() {
        if (!stateEnabled)
            return null;
        return keyState;
    }

    static void logTrace(String message) {
    }

    static void logWarn(String message) {
    }

    /**
     * Returns a value from min up to but not including max, or max when the two are equal.
     * Example: min 3, max 7 and nextInt 10 give 3 + 10 % 4 = 5.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0)
                value = -value;
            return min + value % (max - min);
        } else {
            return max;
        }
    }

    // converts degrees to the 256-step angle unit
    private static int degreesToAngle(int degrees) {
        // Example: 90 gives (90 << 8) / 360 = 64, so quarterTurn is 64, halfTurn 128,
        // threeQuarterTurn 192 and fullTurn 256.
        return (degrees << 8) / 360;
    }

    /**
     * Uses cos(a) = sin(quarterTurn - a); sin() masks the difference to 0..255, so a negative
     * difference wraps. Example: cos(0) = sin(64) = 256.
     */
    static final int cos(int angle) {
        return sin(quarterTurn - angle);
    }

    /**
     * Reads one quadrant of sineTable and mirrors it: the angle is masked to 0..255 (fullTurn is
     * 256), then 0..64 reads the table directly, 65..127 reads it backwards, 128..192 negates it
     * and 193..255 negates it backwards. Example: sin(160) = -sineTable[32] = -181.
     */
    static int sin(int angle) {
        int i = angle;
        if ((i = i & fullTurn - 1) <= quarterTurn)
            return sineTable[i];
        if (i < halfTurn)
            return sineTable[halfTurn - i];
        if (i <= threeQuarterTurn)
            return -sineTable[i - halfTurn];
        else
            return -sineTable[fullTurn - i];
    }

    /**
     * Returns sin/cos scaled by 256. Integer.MAX_VALUE stands in for a zero cosine, so the division
     * never divides by zero.
     */
    private static int tan(int angle) {
        int c;
        if ((c = cos(angle)) == 0)
            return 2147483647;
        // Example: tan(32) = (181 << 8) / 181 = 256, the scaled value of 1 at 45 degrees.
        return (sin(angle) << 8) / c;
    }

    /**
     * Linear search for the angle in [from, to) with tan(angle) <= ratio < tan(angle + 1). When
     * none matches it returns the right angle at either end of the range, or 0 otherwise.
     */
    private static int findAngle(int from, int to, int ratio) {
        for (int angle = from; angle < to; angle++) {
            if (tan(angle) <= ratio && ratio < tan(angle + 1))
                return angle;
        }

        if (from == quarterTurn || to == quarterTurn) {
            return quarterTurn;
        }
        if (from == threeQuarterTurn || to == threeQuarterTurn) {
            return threeQuarterTurn;
        } else {
            return 0;
        }
    }

    /**
     * Returns the direction of (dx, dy) in 256-step units, measured from the positive x axis
     * toward positive y. Every case becomes the smaller magnitude divided by the larger, scaled by
     * 256, looked up in angleTable (0 to 45 degrees) and mirrored into the right octant. Example:
     * dx 10, dy 5 gives index (5 << 8) / 10 = 128 and angleTable[128]; dx 5, dy 10 gives 64 minus
     * that entry.
     */
    static int atan2(int dx, int dy) {
        // Built on the first call. ratioX is fixed at 256 and ratioY is never negative, so entry k
        // comes from findAngle(0, quarterTurn, k), or 0 for k 0.
        if (angleTable == null) {
            angleTable = new int[257];
            for (int k = 0; k < 257; k++) {
                int ratioY = k;
                int ratioX = 256;
                angleTable[k] = ratioX > 0
                        ? ratioY > 0 ? findAngle(0, quarterTurn, (ratioY << 8) / ratioX)
                                : ratioY == 0 ? 0 : findAngle(threeQuarterTurn, fullTurn, (ratioY << 8) / ratioX)
                        : ratioX == 0 ? ratioY > 0 ? quarterTurn : ratioY == 0 ? 0 : threeQuarterTurn
                        : ratioY > 0 ? findAngle(quarterTurn, halfTurn, (ratioY << 8) / ratioX)
                                : ratioY == 0 ? halfTurn : findAngle(halfTurn, threeQuarterTurn, (ratioY << 8) / ratioX);
            }
        }
        // dx 0 is handled first so it is never a divisor: positive dy gives quarterTurn, negative
        // dy threeQuarterTurn, and (0, 0) gives 0.
        if (dx == 0) {
            if (dy > 0)
                return quarterTurn;
            return dy != 0 ? threeQuarterTurn : 0;
        }
        if (dx > 0) {
            if (dy >= 0) {
                // The larger magnitude is always the divisor, so each index stays within 0..256.
                if (dx >= dy)
                    return angleTable[(dy << 8) / dx];
                return quarterTurn - angleTable[(dx << 8) / dy];
            }
            int negY = -dy;
            if (dx >= negY)
                return fullTurn - angleTable[(negY << 8) / dx];
            return threeQuarterTurn + angleTable[(dx << 8) / negY];
        }
        int negX = -dx;
        if (dy >= 0) {
            if (negX >= dy)
                return halfTurn - angleTable[(dy << 8) / negX];
            return quarterTurn + angleTable[(negX << 8) / dy];
        }
        int negY = -dy;
        if (negX >= negY)
            return halfTurn + angleTable[(negY << 8) / negX];
        return threeQuarterTurn - angleTable[(negX << 8) / negY];
    }

    // rounded fixed-point division with 8 fractional bits
    private static int fixedDiv(int numerator, int denominator) {
        // Shifts one extra bit, adds 1 and shifts back to round to nearest. Example: fixedDiv(256,
        // 360) computes (256 << 9) / 360 = 364, plus 1 is 365, shifted right is 182, about 0.71 in
        // 8-bit fixed point.
        return (int) (((long) numerator << 8 << 1) / denominator + 1L) >> 1;
    }

    static final int max(int a, int b) {
        return Math.max(a, b);
    }

    static final int min(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Resolves names through this class, so a name starts with '/' at the root of the MIDlet's
     * jar or classpath.
     */
    public static InputStream openResource(String name) {
        return GameLoopCanvas.class.getResourceAsStream(name);
    }

    static void loadFromBytes(byte[] data) {
        loadStream(new ByteArrayInputStream(loadedBytes = data));
    }

    /**
     * Reads the archive header: a 16-bit little-endian total entry count, a 16-bit chunk count,
     * then the first entry id of each chunk. It leaves the stream on chunk 0's offset table, which
     * readChunkIndex consumes.
     */
    private static void loadStream(InputStream input) {
        closeStream();
        // Unlike loadResource, this has no same-name shortcut, so new bytes always replace the
        // loaded archive.
        resourceName = "extra";
        stream = input;
        entryCount = (short) readShort();
        offsets = new short[chunkCount = (short) readShort()];
        for (int i = 0; i < chunkCount; i++)
            offsets[i] = (short) readShort();

        chunkIndex = 0;
        readChunkIndex();
    }

    /**
     * Opens a named archive and reads its header as loadStream does; a call with the name already
     * loaded returns at once and leaves the stream where it is. selectChunk clears resourceName
     * before calling this to force a reopen.
     */
    static void loadResource(String name) {
        if (resourceName != null && name.compareTo(resourceName) == 0)
            return;
        closeStream();
        resourceName = name;
        stream = openNamedStream(name);
        entryCount = (short) readShort();
        offsets = new short[chunkCount = (short) readShort()];
        for (int i = 0; i < chunkCount; i++)
            offsets[i] = (short) readShort();

        chunkIndex = 0;
        readChunkIndex();
    }

    // "extra", the name loadStream gives bytes, reopens the bytes that loadFromBytes kept
    private static InputStream openNamedStream(String name)
    {
        if (name.equals("extra"))
            return new ByteArrayInputStream(loadedBytes);
        return openResource(name);
    }

    /**
     * Reads the current chunk's offset table: one more 32-bit little-endian offset than it has
     * entries, so entry j spans offsets j to j+1. The last chunk's entry count comes from the
     * total entryCount.
     */
    private static void readChunkIndex() {
        int count;
        if (chunkIndex == chunkCount - 1) {
            // Example: entryCount 50 with chunks starting at 0 and 40: chunk 0 holds 40 entries
            // and reads 41 offsets, chunk 1 holds 10 and reads 11.
            count = entryCount - offsets[chunkIndex];
        } else {
            count = offsets[chunkIndex + 1] - offsets[chunkIndex];
        }
        // Offsets are byte positions from the start of the chunk's file, header and table
        // included, because streamPos counts every byte read since the file was opened.
        chunkOffsets = new int[count + 1];
        for (int j = 0; j < count + 1; j++)
            chunkOffsets[j] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);

    }

    /**
     * Also resets streamPos to 0, which every reopen relies on: positions count from the start of
     * the newly opened file. Errors from close() are ignored.
     */
    static void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception exception) {
            }
            stream = null;
        }
        streamPos = 0;
        System.gc();
    }

    // Positions the stream at entry id and returns its payload size;
    // a lead byte of 127 or more marks the entry as compressed.
    static int selectChunk(int id) {
        int k;
        // Finds the last chunk whose first entry id is not above id. Example: chunk starts 0, 40
        // and 80 with id 57 stop at k = 1, so the entry is index 17 in the file named resourceName
        // + ".1".
        for (k = chunkCount - 1; k >= 0 && offsets[k] > id; k--)
            ;
        // Switching chunk reopens its file: chunk 0 is the base resource, whose header
        // loadResource reads again, and chunk k is resourceName + "." + k, which starts with its
        // own offset table.
        if (chunkIndex != k) {
            chunkIndex = k;
            closeStream();
            if (chunkIndex == 0) {
                String name = resourceName;
                resourceName = null;
                loadResource(name);
            } else {
                stream = openNamedStream((new StringBuffer()).append(resourceName).append(".").append(chunkIndex).toString());
                readChunkIndex();
            }
        } else if (stream == null)
            if (chunkIndex == 0) {
                String name = resourceName;
                resourceName = null;
                loadResource(name);
            } else {
                stream = openNamedStream((new StringBuffer()).append(resourceName).append(".").append(chunkIndex).toString());
            }
        int j = id - offsets[chunkIndex];
        int target = chunkOffsets[j];
        int size = chunkOffsets[j + 1] - chunkOffsets[j];
        // Streams only move forward: a target behind the position means reopening the file and
        // skipping from 0; a target ahead is reached by skipping the difference. Example:
        // streamPos 100, target 300 skips 200; streamPos 300, target 100 reopens and skips 100.
        if (streamPos != target) {
            if (streamPos > target) {
                closeStream();
                if (chunkIndex == 0)
                    stream = openNamedStream(resourceName);
                else
                    stream = openNamedStream((new StringBuffer()).append(resourceName).append(".").append(chunkIndex).toString());
            } else {
                target = target - streamPos;
            }
            skipBytes(target);
        }
        // The lead byte is not part of the returned size, so a non-empty entry returns one less
        // than its stored length; values below 127 stay in lengthCode as read. Example: a stored
        // size of 101 with lead byte 130 returns 100, compressedFlag true and lengthCode 3.
        compressedFlag = false;
        if (size > 0) {
            if ((lengthCode = readByte() & 0xff) >= 127) {
                lengthCode = lengthCode - 127;
                compressedFlag = true;
            }
            size--;
        }
        return size;
    }

    /**
     * Returns an entry's payload. A compressed entry, when decompressData is true, is read as a
     * 13-byte LZMA header, of which decompress uses the first 9, plus size - 13 packed bytes, and
     * the unpacked lzOutput is returned; any exception on that path returns null. Otherwise the
     * bytes are returned as stored.
     */
    static byte[] readBytes(int id, boolean decompressData) {
        int size = selectChunk(id);
        byte[] result = null;
        if (compressedFlag && decompressData) {
            try {
                byte[] header = new byte[13];
                byte[] body = new byte[size - 13];
                readStreamFully(stream, header, 0, 13);
                readStreamFully(stream, body, 0, size - 13);
                decompress(header, body);
                // readStreamFully counts into bytesRead, not streamPos, so streamPos is advanced
                // here to keep selectChunk's position right.
                streamPos += size;
                result = lzOutput;
                // Cleared so the static field does not keep the last unpacked entry reachable.
                lzOutput = null;
            } catch (Exception exception) {
            }
        } else {
            result = new byte[size];
            readFully(result, 0, result.length);
        }
        return result;
    }

    /**
     * Skips by reading through a shared 256-byte buffer, so streamPos advances through readFully.
     * Example: 600 bytes take two reads of 256 and one of 88.
     */
    private static void skipBytes(int count) {
        int remaining = count;
        if (remaining == 0)
            return;
        if (skipBuffer == null)
            skipBuffer = new byte[256];
        while (remaining > 256) {
            readFully(skipBuffer, 0, 256);
            remaining -= 256;
        }
        if (remaining > 0)
            readFully(skipBuffer, 0, remaining);
    }

    /**
     * streamPos advances by one even at the end of input (-1 returned) or when read() throws (0
     * returned).
     */
    private static int readByte() {
        int value = 0;
        try {
            value = stream.read();
        } catch (Exception exception) {
        }
        streamPos++;
        return value;
    }

    /**
     * Little-endian, low byte first. Example: bytes 0x34 0x12 give 0x1234.
     */
    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Loops because one read may return fewer bytes than asked for; streamPos gains count and
     * count is returned.
     */
    private static int readFully(byte[] buffer, int offset, int count) {
        int pos = 0;
        int remaining = count;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception exception) {
        }
        streamPos += count;
        return count;
    }

    /**
     * Decodes a typed value (see readValue) from entry id. A compressed entry is unpacked through
     * readBytes and parsed from memory; there selectChunk runs twice, and the second call finds
     * the stream one byte past the entry start and reopens the file to seek back. A raw entry is
     * parsed straight from the archive stream, and bytesRead, reset here, tells how far streamPos
     * moves.
     */
    static Object readObject(int id) {
        selectChunk(id);
        bytesRead = 0;
        Object obj;
        if (compressedFlag) {
            obj = readValue(new ByteArrayInputStream(readBytes(id, true)));
        } else {
            obj = readValue(stream);
            streamPos += bytesRead;
        }
        return obj;
    }

    /**
     * Past the end of input it returns 255 rather than failing, so the range decoder can keep
     * shifting bytes in.
     */
    private static int lzReadByte() {
        if (lzInputPos == lzInputEnd)
            return 255;
        return lzInput[lzInputPos++] & 0xff;
    }

    /**
     * Decodes one bit with the adaptive probability probs[index], an 11-bit chance (out of 2048)
     * of a 0. The range splits at bound = (range >> 11) * prob: below it gives 0 and moves prob
     * 1/32 of the way toward 2048, otherwise 1 and moves it toward 0. Under 2^24 the range takes
     * in one more input byte. Example: range 0xFFFFFFFF with prob 1024 puts bound near half the
     * range.
     */
    private static int decodeBit(int index) {
        long bound = (rangeHigh >> 11) * (long) probs[index];
        if (rangeValue < bound) {
            rangeHigh = bound;
            probs[index] += (2048 - probs[index]) >> 5;
            if (rangeHigh < 0x1000000L) {
                rangeValue = (rangeValue << 8) | lzReadByte();
                rangeHigh = rangeHigh << 8;
            }
            return 0;
        } else {
            rangeHigh -= bound;
            rangeValue -= bound;
            probs[index] -= probs[index] >> 5;
            if (rangeHigh < 0x1000000L) {
                rangeValue = (rangeValue << 8) | lzReadByte();
                rangeHigh = rangeHigh << 8;
            }
            return 1;
        }
    }

    /**
     * Walks a binary tree of numBits levels from node 1, each bit choosing a child; subtracting 1
     * << numBits removes the leading 1. Example: bits 1, 0, 1 visit nodes 3, 6 and 13, giving 13 -
     * 8 = 5.
     */
    private static int decodeBits(int base, int numBits) {
        int symbol = 1;
        for (int remaining = numBits; remaining > 0; remaining--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }

        return symbol - (1 << numBits);
    }

    /**
     * A first 0 bit picks 3 bits (0..7) from a tree per posState, a second 0 bit picks 8 plus 3
     * bits (8..15), otherwise 16 plus 8 bits (16..271). The caller adds 2, giving match lengths
     * 2..273.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBits((base + 2) + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits((base + 130) + (posState << 3), 3);
        } else {
            return 16 + decodeBits(base + 258, 8);
        }
    }

    /**
     * Same tree walk as decodeBits, but the first decoded bit becomes bit 0 of the result.
     * Example: bits 1, 1, 0 give 1 + 2 = 3.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int symbol = 1;
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(base + symbol);
            symbol = symbol << 1 | bit;
            result |= bit << i;
        }

        return result;
    }

    // LZMA decoder: header holds the properties byte and the unpacked size,
    // the result is left in lzOutput.
    public static void decompress(byte[] header, byte[] input) {
        int props[] = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xff;
        }

        // The unpacked size is read little-endian from header bytes 5 to 8, and the output array
        // is allocated at that size before decoding.
        int outSize = 0;
        for (int k = 0; k < 4; k++) {
            outSize += (header[k + 5] & 0xff) << (k << 3);
        }

        // The properties byte packs (posBits * 5 + literalPosBits) * 9 + literalContextBits.
        // Example: 93 gives posBits 2, literalPosBits 0 and literalContextBits 3.
        int posBits = props[0] / 45;
        props[0] = props[0] % 45;
        int literalPosBits = props[0] / 9;
        int literalContextBits = props[0] % 9;
        // Probability layout as used below: match flags from 0, rep flags from 192 to 240,
        // pos-slot trees at 432, distance bits near 688, alignment bits at 802, match and rep
        // lengths at 818 and 1332, and literal coders from 1846, 768 entries each. Example: lc 3,
        // lp 0 gives 1846 + (768 << 3) = 7990 entries.
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        lzOutput = new byte[outSize];
        probs = new short[probCount];
        int outLimit = outSize;
        int probCapacity = probCount << 1;
        int inputLength = input.length;
        int requiredProbs = 1846 + (768 << literalContextBits + literalPosBits);
        short probTable[] = probs;
        int state = 0;
        int afterMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // Every probability starts at 1024, half of 2048, an even chance of 0 or 1.
        if (probCapacity >= requiredProbs << 1) {
            for (int i = 0; i < requiredProbs; i++)
                probTable[i] = 1024;

            lzInput = input;
            lzInputEnd = inputLength;
            lzInputPos = 0;
            rangeValue = 0L;
            rangeHigh = 0xffffffffL;
            // The range decoder starts by loading five bytes into its code value, range at its
            // full 32-bit width.
            for (int i = 0; i < 5; i++)
                rangeValue = (rangeValue << 8) | lzReadByte();

            // Each pass decodes one packet: a literal byte, a one-byte short rep, a repeat of one
            // of the four recent distances, or a new match with a coded distance. state (0..11)
            // records the recent packet kinds and picks the probability sets used.
            while (outPos < outLimit) {
                int posState = outPos & posMask;
                if (decodeBit(0 + (state << 4) + posState) == 0) {
                    // The literal coder is chosen from the low literalPosBits of the position and
                    // the top literalContextBits of the previous byte. Example: lc 3, lp 0 and
                    // previous byte 0xE0 give context 7, base 1846 + 768 * 7 = 7222.
                    int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
                    // State after a literal: 0..3 go to 0, 4..9 drop by 3, 10 and 11 drop by 6.
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10)
                        state -= 3;
                    else
                        state -= 6;
                    // Right after a match the literal is decoded against the byte at distance
                    // rep0: while decoded bits agree with it, the matched probability sets (offset
                    // 256 or 512) are used, and from the first difference the plain tree takes
                    // over.
                    if (afterMatch != 0) {
                        byte matchByte = lzOutput[outPos - rep0];
                        int symbol = 1;
                        do {
                            int matchBit = matchByte >> 7 & 1;
                            matchByte <<= 1;
                            int bit = decodeBit((literalBase + ((matchBit + 1) << 8)) + symbol);
                            symbol = (symbol << 1) | bit;
                            if (matchBit != bit) {
                                for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol))
                                    ;
                                break;
                            }
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                        afterMatch = 0;
                    } else {
                        int symbol = 1;
                        do
                            symbol = (symbol << 1) | decodeBit(literalBase + symbol);
                        while (symbol < 256);
                        prevByte = symbol & 0xff;
                    }
                    lzOutput[outPos++] = (byte) prevByte;
                    continue;
                }
                // Every non-literal packet sets this, so the next literal uses the matched
                // decoding above.
                afterMatch = 1;
                int len;
                // A 1 here is a rep packet that reuses a recent distance; a 0 is a new match whose
                // distance is decoded below.
                if (decodeBit(state + 192) == 1) {
                    if (decodeBit(state + 204) == 0) {
                        // Short rep: copies one byte from distance rep0 and moves to state 9 or 11
                        // without decoding a length.
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            state = state < 7 ? 9 : 11;
                            prevByte = lzOutput[outPos - rep0] & 0xff;
                            lzOutput[outPos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        // Further bits choose rep1, rep2 or rep3; the chosen distance moves to
                        // rep0 and the ones before it shift down a place, keeping the four
                        // distances in order of use.
                        int distance;
                        if (decodeBit(state + 216) == 0) {
                            distance = rep1;
                        } else {
                            if (decodeBit(state + 228) == 0)
                                distance = rep2;
                            else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    len = decodeLength(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    // New match: the distance history shifts down and rep0 is decoded next. The
                    // pos-slot tree is picked by length (0..2, or 3 for anything longer); slots
                    // 0..3 are the distance itself.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    len = decodeLength(818, posState);
                    int posSlot;
                    if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                        // Slots 4 and up give base (2 or 3) << directBits with directBits = slot /
                        // 2 - 1, plus low bits. Example: slot 9 gives directBits 3 and base 3 << 3
                        // = 24, and 3 reverse-coded bits add 0..7.
                        int directBits = (posSlot >> 1) - 1;
                        int base = (2 | posSlot & 1) << directBits;
                        if (posSlot < 14) {
                            rep0 = base + decodeReverseBits((base + 688 - posSlot) - 1, directBits);
                        } else {
                            // Slots 14 and up read directBits - 4 bits at a fixed even chance
                            // straight from the range coder, then 4 reverse-coded alignment bits
                            // from 802.
                            int count = directBits - 4;
                            long range = rangeHigh;
                            long code = rangeValue;
                            int direct = 0;
                            for (int k = count; k > 0; k--) {
                                range >>= 1;
                                direct <<= 1;
                                if (code >= range) {
                                    code -= range;
                                    direct |= 1;
                                }
                                if (range < 0x1000000L) {
                                    range <<= 8;
                                    code = (code << 8) | lzReadByte();
                                }
                            }

                            rangeHigh = range;
                            rangeValue = code;
                            rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                        }
                    } else {
                        rep0 = posSlot;
                    }
                    // Distances are stored one less than the real distance; the copy below reads
                    // lzOutput[outPos - rep0].
                    rep0++;
                }
                // Lengths are decoded from 0 with a minimum match of 2. The copy may overlap its
                // own output, which repeats a short pattern, and stops at outLimit.
                len += 2;
                do {
                    prevByte = lzOutput[outPos - rep0] & 0xff;
                    lzOutput[outPos++] = (byte) prevByte;
                } while (--len > 0 && outPos < outLimit);
            }
        }
        // Only lzOutput survives the call; the probability table and input reference are dropped.
        probs = null;
        lzInput = null;
        System.gc();
    }

    static final long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * MIDlet.platformRequest returns true when the MIDlet must exit before the request is served;
     * any exception gives false.
     */
    static final boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception exception) {
            (new StringBuffer()).append("PlatformRequest.Failed with url ").append(url).append(" with exception ").append(exception.getMessage()).toString();
            return false;
        }
    }

    public static final Image createImage(byte[] data, int offset, int count) {
        return Image.createImage(data, offset, count);
    }

    /**
     * Returns null when the image cannot be read or decoded, instead of throwing.
     */
    public static final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception exception) {
        }
        return null;
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean alpha) {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    /**
     * Each writer stores little-endian, low byte first, and returns the position after the last
     * byte, so calls chain as pos = writeShort(buf, pos, v).
     */
    static int writeByte(byte[] buffer, int pos, byte value) {
        buffer[pos++] = value;
        return pos;
    }

    static int writeShort(byte[] buffer, int pos, short value) {
        buffer[pos++] = (byte) value;
        buffer[pos++] = (byte) (value >>> 8);
        return pos;
    }

    static int writeInt(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte) value;
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 24);
        return pos;
    }

    static byte peekByte(byte[] buffer, int pos) {
        return buffer[pos];
    }

    static int peekUnsignedByte(byte[] buffer, int pos) {
        return buffer[pos] & 0xff;
    }

    /**
     * Sign-extends: bytes 0xFF 0xFF read as -1 here and as 65535 through peekUnsignedShort.
     */
    static short peekShort(byte[] buffer, int pos) {
        return (short) (buffer[pos++] & 0xff | (buffer[pos] & 0xff) << 8);
    }

    static int peekUnsignedShort(byte[] buffer, int pos) {
        return peekShort(buffer, pos) & 0xffff;
    }

    /**
     * Little-endian 32-bit read; bytes 01 00 00 00 give 1.
     */
    static int peekInt(byte[] buffer, int pos) {
        return buffer[pos++] & 0xff
                | (buffer[pos++] & 0xff) << 8
                | (buffer[pos++] & 0xff) << 16
                | (buffer[pos] & 0xff) << 24;
    }

    static void copyArray(Object src, int srcPos, Object dest, int destPos, int count) {
        System.arraycopy(src, srcPos, dest, destPos, count);
    }

    // Reads a typed value: header low 3 bits select the type, bit 3 a 16-bit count,
    // high bits the element size or array depth.
    private static Object readValue(InputStream input) {
        Object obj = null;
        try {
            int header;
            // Example: header 0x1A has type 2 (int array), bit 3 set so a 16-bit count follows,
            // and element size 1, so each element is read as a signed 16-bit value.
            int elementSize = (header = readStreamByte(input)) >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readStreamShort(input);
            } else {
                count = readStreamByte(input);
            }
            // Types 0..2 are flat byte, short and int arrays; for short and int, element size 0
            // stores each value as a signed byte widened on read. Types 3..7 are nested arrays:
            // type & 3 picks byte (0), short (1) or int (2 and 3), size 2 gives arrays of 1-D
            // arrays and other sizes arrays of 2-D arrays, and each element is read recursively
            // with its own header.
            switch (type) {
                case 0: {
                    byte values[] = new byte[count];
                    for (int j = 0; j < count; j++) {
                        values[j] = (byte) readStreamByte(input);
                    }
                    obj = values;
                    break;
                }

                case 1: {
                    short values[] = new short[count];
                    if (elementSize == 0) {
                        for (int j = 0; j < count; j++) {
                            values[j] = (byte) readStreamByte(input);
                        }

                    } else {
                        for (int j = 0; j < count; j++) {
                            values[j] = (short) readStreamShort(input);
                        }

                    }
                    obj = values;
                    break;
                }

                case 2: {
                    int values[] = new int[count];
                    if (elementSize == 0) {
                        for (int j = 0; j < count; j++) {
                            values[j] = (byte) readStreamByte(input);
                        }

                    } else if (elementSize == 1) {
                        for (int j = 0; j < count; j++) {
                            values[j] = (short) readStreamShort(input);
                        }

                    } else {
                        for (int j = 0; j < count; j++) {
                            values[j] = readStreamInt(input);
                        }

                    }
                    obj = values;
                    break;
                }

                default: {
                    Object elements[];
                    switch (type & 3) {
                        case 0:
                            if (elementSize == 2) {
                                elements = new byte[count][];
                            } else {
                                elements = new byte[count][][];
                            }
                            break;

                        case 1:
                            if (elementSize == 2) {
                                elements = new short[count][];
                            } else {
                                elements = new short[count][][];
                            }
                            break;

                        default:
                            if (elementSize == 2) {
                                elements = new int[count][];
                            } else {
                                elements = new int[count][][];
                            }
                            break;
                    }
                    for (int k = 0; k < count; k++) {
                        elements[k] = readValue(input);
                    }

                    obj = elements;
                    break;
                }
            }
        } catch (Exception exception) {
        }
        return obj;
    }

    /**
     * Bytes from from to to moving forward around a ring of size bytes. Example: size 10, from 7,
     * to 2 gives 10 - 7 + 2 = 5; equal positions give 0, so a full ring reads as empty.
     */
    static int ringDistance(int from, int to, int size) {
        if (from < to)
            return to - from;
        return from <= to ? 0 : size - from + to;
    }

    /**
     * Copies count bytes treating both arrays as rings: a destination run past the end wraps to 0,
     * and a source run past the end is split into two recursive calls. Returns false without
     * copying when count exceeds either length. Example: source length 8, srcPos 6, count 4 copies
     * 2 bytes from 6, then 2 from 0.
     */
    static boolean copyRing(byte[] src, int srcPos, byte[] dest, int destPos, int count) {
        int srcLength = src.length;
        int destLength = dest.length;
        if (count > srcLength || count > destLength)
            return false;
        if (srcPos + count <= srcLength) {
            if (destPos + count <= destLength) {
                System.arraycopy(src, srcPos, dest, destPos, count);
            } else {
                System.arraycopy(src, srcPos, dest, destPos, destLength - destPos);
                System.arraycopy(src, srcPos + (destLength - destPos), dest, 0, count - (destLength - destPos));
            }
        } else {
            copyRing(src, srcPos, dest, destPos, srcLength - srcPos);
            copyRing(src, 0, dest, (destPos + (srcLength - srcPos)) % destLength, count - (srcLength - srcPos));
        }
        return true;
    }

    /**
     * Grows a ring buffer: when size exceeds the bytes in use, the used span from start is copied
     * to the front of a new array, so the caller must then treat the data as running from 0 to
     * used. When size is not larger the same array is returned.
     */
    static byte[] resizeBuffer(byte[] buffer, int start, int end, int size) {
        int used = ringDistance(start, end, buffer.length);
        if (size <= used)
            return buffer;
        byte resized[] = new byte[size];
        copyRing(buffer, start, resized, 0, used);
        return resized;
    }

    /**
     * Big-endian counterparts of the writers above: high byte first, returning the next position.
     */
    static int writeByteBE(byte[] buffer, int pos, byte value) {
        buffer[pos++] = value;
        return pos;
    }

    static int writeShortBE(byte[] buffer, int pos, short value) {
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) value;
        return pos;
    }

    static int writeIntBE(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte) (value >>> 24);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) value;
        return pos;
    }

    static byte readByteAt(byte[] buffer, int pos) {
        return buffer[pos];
    }

    static int readUnsignedByte(byte[] buffer, int pos) {
        return buffer[pos] & 0xff;
    }

    /**
     * Example: bytes 0x12 0x34 give 0x1234.
     */
    static short readShortBE(byte[] buffer, int pos) {
        return (short) ((buffer[pos++] & 0xff) << 8 | buffer[pos] & 0xff);
    }

    static int readUnsignedShortBE(byte[] buffer, int pos) {
        return readShortBE(buffer, pos) & 0xffff;
    }

    static int readIntBE(byte[] buffer, int pos) {
        return (buffer[pos++] & 0xff) << 24 | (buffer[pos++] & 0xff) << 16 | (buffer[pos++] & 0xff) << 8 | buffer[pos] & 0xff;
    }

    /**
     * Counts only bytes actually returned, so readObject can add bytesRead to streamPos on the raw
     * path; at the end of input it returns -1 without counting.
     */
    private static int readStreamByte(InputStream input) throws IOException
    {
        int value;
        if ((value = input.read()) >= 0)
        {
            bytesRead++;
        }
        return value;
    }

    private static int readStreamShort(InputStream input) throws IOException
    {
        return (readStreamByte(input) & 0xff) | ((readStreamByte(input) & 0xff) << 8);
    }

    private static int readStreamInt(InputStream input) throws IOException
    {
        return (readStreamByte(input) & 0xff) | ((readStreamByte(input) & 0xff) << 8) | ((readStreamByte(input) & 0xff) << 16) | ((readStreamByte(input) & 0xff) << 24);
    }

    /**
     * Like readFully but on any stream, adding count to bytesRead instead of streamPos.
     */
    private static int readStreamFully(InputStream input, byte[] buffer, int offset, int count) {
        int pos = 0;
        int remaining = count;
        try {
            while (remaining > 0) {
                int read = input.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception exception) {
        }
        bytesRead += count;
        return count;
    }

    /**
     * Reads a table: an int count n, n cumulative end offsets, then text bytes whose length is the
     * last offset. stringOffsets[0] stays 0, so string i spans stringOffsets[i] to stringOffsets[i
     * + 1]. Returns the bytes consumed for callers to add to streamPos. Example: n 2 with ends 5
     * and 9 reads 9 text bytes and returns 9 + 12 = 21.
     */
    static int readStringTable(InputStream input) {
        try {
            stringOffsets = new int[(sectionCount = readStreamInt(input)) + 1];
            for (int i = 1; i < sectionCount + 1; i++) {
                stringOffsets[i] = readStreamInt(input);
            }

            stringBytes = new byte[stringOffsets[sectionCount]];
            readStreamFully(input, stringBytes, 0, stringBytes.length);
        } catch (Exception exception) {
        }
        return stringBytes.length + ((sectionCount + 1) << 2);
    }

    /**
     * Loads the string tables in entries firstId and secondId of archive name and joins them: the
     * second's offsets shift by the first's total length, the arrays are concatenated, and
     * buildStringTable turns the result into Strings. Example: a first table of 3 strings in 30
     * bytes and a second with ends 8 and 20 give ends 38 and 50, as indices 3 and 4. The archive
     * stream is closed afterwards.
     */
    static void mergeResources(String name, int firstId, int secondId)
    {
        clearStringTable();
        loadResource(name);
        selectChunk(firstId);
        // A packed entry is unpacked and read from memory; a raw one is read from the stream, with
        // streamPos advanced by the bytes consumed.
        if (compressedFlag)
        {
            readStringTable(new ByteArrayInputStream(readBytes(firstId, true)));
        } else
        {
            streamPos += readStringTable(stream);
        }
        int firstCount = sectionCount;
        int firstOffsets[] = stringOffsets;
        byte firstBytes[] = stringBytes;
        clearStringTable();
        selectChunk(secondId);
        if (compressedFlag)
        {
            readStringTable(new ByteArrayInputStream(readBytes(secondId, true)));
        } else
        {
            streamPos += readStringTable(stream);
        }
        int secondCount = sectionCount;
        int secondOffsets[] = stringOffsets;
        byte secondBytes[] = stringBytes;
        for (int i = 1; i < secondCount + 1; i++)
        {
            secondOffsets[i] += firstOffsets[firstCount];
        }

        clearStringTable();
        closeStream();
        stringOffsets = new int[(sectionCount = firstCount + secondCount) + 1];
        System.arraycopy(firstOffsets, 0, stringOffsets, 0, firstOffsets.length);
        System.arraycopy(secondOffsets, 1, stringOffsets, firstOffsets.length, secondOffsets.length - 1);
        stringBytes = new byte[stringOffsets[sectionCount]];
        System.arraycopy(firstBytes, 0, stringBytes, 0, firstBytes.length);
        System.arraycopy(secondBytes, 0, stringBytes, firstBytes.length, secondBytes.length);
        buildStringTable();
    }

    /**
     * Two bytes per char in the given byte order; an odd trailing byte is dropped. Example: bytes
     * 0x41 0x00 give 'A' little-endian and U+4100 big-endian.
     */
    private static String decodeUtf16(byte data[], int offset, int count, boolean littleEndian)
    {
        char chars[] = new char[count >> 1];
        for (int j = 0; j < chars.length; j++)
        {
            if (littleEndian)
            {
                chars[j] = (char)((data[offset + (j << 1)] & 0xff) | ((data[offset + (j << 1) + 1] & 0xff) << 8));
            } else
            {
                chars[j] = (char)(((data[offset + (j << 1)] & 0xff) << 8) | (data[offset + (j << 1) + 1] & 0xff));
            }
        }

        return new String(chars, 0, chars.length);
    }

    /**
     * After buildStringTable the strings come from the prepared array; before it, each call
     * decodes the bytes again with encoding.
     */
    static String getString(int index)
    {
        if (stringTable != null)
        {
            return stringTable[index];
        } else
        {
            return readString(index);
        }
    }

    /**
     * An empty span returns null rather than an empty String; an index outside the table or a
     * missing table gives null through the catch.
     */
    private static String readString(int index)
    {
        try
        {
            int count;
            if ((count = stringOffsets[index + 1] - stringOffsets[index]) == 0)
            {
                return null;
            }
            return decodeString(stringBytes, stringOffsets[index], count, encoding);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Decodes every string while stringTable is still null, so getString reads through readString;
     * only then the array is installed and the raw bytes and offsets dropped. stringTable must be
     * cleared first, or the strings come from the old table.
     */
    static void buildStringTable()
    {
        String strings[] = new String[sectionCount];
        for (int i = 0; i < sectionCount; i++)
        {
            strings[i] = getString(i);
        }

        stringTable = strings;
        stringOffsets = null;
        stringBytes = null;
        System.gc();
    }

    /**
     * Nulls each entry before dropping the array, and resets sectionCount to 0 so no old count
     * outlives its table.
     */
    static void clearStringTable()
    {
        if (stringTable != null)
        {
            for (int i = 0; i < sectionCount; i++)
            {
                stringTable[i] = null;
            }

            stringTable = null;
        }
        stringOffsets = null;
        stringBytes = null;
        sectionCount = 0;
    }


    /**
     * Decodes 1-, 2- and 3-byte UTF-8 by hand and the two unmarked UTF-16 names through
     * decodeUtf16; any other charset goes to the String constructor, giving null when it is
     * unsupported. An invalid or cut-off UTF-8 sequence makes the whole result an empty String.
     */
    static String decodeString(byte data[], int offset, int count, String charset)
    {
        if (data == null || count <= 0)
        {
            return null;
        }
        if (charset.equals("UTF-8"))
        {
            char chars[] = new char[count];
            int k = 0;
            int end = offset + count;
            int pos;
            for (pos = offset; pos < end; )
            {
                if ((data[pos] & 0x80) == 0)
                {
                    chars[k++] = (char)data[pos++];
                    continue;
                }
                // Tested before the 2-byte form because a 3-byte lead also passes that test's &
                // 0xC0 check. Example: bytes E4 B8 AD give (4 << 12) | (0x38 << 6) | 0x2D =
                // U+4E2D.
                if ((data[pos] & 0xe0) == 224 && pos + 2 < end && (data[pos + 1] & 0xc0) == 128 && (data[pos + 2] & 0xc0) == 128)
                {
                    chars[k++] = (char)(((data[pos] & 0xf) << 12) | ((data[pos + 1] & 0x3f) << 6) | (data[pos + 2] & 0x3f));
                    pos += 3;
                    continue;
                }
                if ((data[pos] & 0xc0) == 192 && pos + 1 < end && (data[pos + 1] & 0xc0) == 128)
                {
                    chars[k++] = (char)(((data[pos] & 0x1f) << 6) | (data[pos + 1] & 0x3f));
                    pos += 2;
                } else {
                    return "";
                }
            }

            return new String(chars, 0, k);
        }
        if (charset.equals("UnicodeLittleUnmarked"))
        {
            return decodeUtf16(data, offset, count, true);
        }
        if (charset.equals("UnicodeBigUnmarked"))
        {
            return decodeUtf16(data, offset, count, false);
        }
        try
        {
            return new String(data, offset, count, charset);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Errors from closing are ignored and the field is cleared either way, so the next open starts
     * fresh.
     */
    private static void closeRecordStore()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException exception) { }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Returns 4 when the store was deleted, 5 when it did not exist and 6 for any other failure.
     */
    public static int deleteRecordStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException exception)
        {
            return 5;
        }
        catch (Exception exception)
        {
            return 6;
        }
        return 4;
    }

    /**
     * Opens the store, creating it if absent, and returns record 1, or null when the store is
     * empty or any step fails; the store is closed afterwards in each case.
     */
    static byte[] readRecord(String name)
    {
        byte data[] = null;
        try
        {
            openRecordStore(name);
            if ((recordStore.getNumRecords() > 0))
            {
                data = recordStore.getRecord(1);
            }
        }
        catch (Exception exception)
        {
            (new StringBuffer()).append("ERROR! Failed reading from RMS: ").append(exception).toString();
            data = null;
        }
        closeRecordStore();
        return data;
    }

    static int writeRecord(String name, byte data[])
    {
        return writeRecordRange(name, data, 0, data.length);
    }

    /**
     * Keeps one record per store: record 1 is overwritten when any record exists, otherwise the
     * first record is added, and in a new MIDP store that gets id 1. Returns 0 on success, 1 when
     * the store is full and 2 on any other failure, closing the store in each case.
     */
    private static int writeRecordRange(String name, byte data[], int offset, int count)
    {
        try
        {
            openRecordStore(name);
            if ((recordStore.getNumRecords() > 0))
            {
                recordStore.setRecord(1, data, 0, count);
            } else
            {
                recordStore.addRecord(data, 0, count);
            }
        }
        catch (RecordStoreFullException exception)
        {
            return 1;
        }
        catch (Exception exception)
        {
            return 2;
        }
        finally
        {
            closeRecordStore();
        }
        return 0;
    }

    /**
     * True only when every bit of flag is set in value. Example: value 6 with flag 2 is true, with
     * flag 3 false; flag 0 is always true.
     */
    static final boolean hasFlag(int value, int flag)
    {
        return (value & flag) == flag;
    }

    /**
     * Set by pause() when the canvas is hidden and cleared by resume(); while true run() neither
     * updates nor repaints.
     */
    private static boolean isPaused;
    /**
     * -1 means stopped: set by the constructor and after an exception in update(), render() or the
     * loop; startLoop() sets 0 to start the thread.
     */
    static int runState;
    private static long timeMs;
    private static int screenWidth = 640;
    private static int screenHeight = 360;
    static Display display;
    private static MIDlet midlet;
    private static int targetFps = 16;
    /**
     * 1000 / 16 is 62 ms with integer division, so the loop runs at most about 16.1 frames a
     * second.
     */
    private static int frameDurationMs = 1000 / targetFps;
    private static int pendingState = -1;
    private static Image offscreenImage = null;
    private static Graphics offscreenGraphics = null;
    private static boolean useOffscreenBuffer = true;
    /**
     * Milliseconds since the previous frame, clamped to 0..1000 by run().
     */
    static int frameDelta;
    private static long lastFrameMillis;
    static int elapsedMs;
    static int frameCount;
    private static GameLoopCanvas instance;
    public static final int countLimit = 25;
    /**
     * Raw code of the latest press, recorded even for codes with no mapping.
     */
    static int lastKeyCode = 0;
    static boolean stateEnabled = true;
    static int pressX = -1;
    static int pressY = -1;
    static int releaseX = -1;
    static int releaseY = -1;
    static int dragX = -1;
    static int dragY = -1;
    private static boolean pointerDown = false;
    static boolean serviceRepaintsEnabled = true;
    /**
     * Per-action snapshot for the current frame, copied by run() from keyCounts under the canvas
     * lock.
     */
    static byte keyState[];
    /**
     * Live per-action counters changed by key events and aged once per frame by run().
     */
    private static byte keyCounts[];
    private static byte pendingKeys[];
    static byte prevPendingKeys[];
    private static int undefinedValue = -9999;
    /**
     * Input lock time in milliseconds; while positive run() clears every key each frame.
     */
    private static int keyLockMs;
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    private static int fixedPointScale = 256;
    static Random random;
    /**
     * sin for angles 0..quarterTurn (65 entries) scaled by 256; sin() mirrors it for the other
     * quadrants.
     */
    static int sineTable[];
    private static int angleTable[];
    static final int angleScale;
    private static int quarterTurn;
    private static int halfTurn;
    private static int threeQuarterTurn;
    static final int fullTurn;
    private static int lookupSize;
    private static String resourceName;
    private static byte loadedBytes[];
    /**
     * Current archive file; streamPos counts the bytes read from it since it was opened.
     */
    static InputStream stream;
    private static int streamPos;
    /**
     * Total entry count over all chunks, used to size the last chunk's offset table.
     */
    private static short entryCount;
    /**
     * Byte offsets of the current chunk's entries plus one end offset, so entry j spans j to j +
     * 1.
     */
    private static int chunkOffsets[];
    private static short chunkCount;
    /**
     * First entry id of each chunk, searched by selectChunk to find an id's chunk.
     */
    private static short offsets[];
    private static int chunkIndex;
    private static int lengthCode;
    static boolean compressedFlag;
    private static byte skipBuffer[];
    private static byte spriteCache[][];
    private static byte lzInput[];
    private static int lzInputEnd;
    private static long rangeHigh;
    private static long rangeValue;
    static byte lzOutput[];
    private static int lzInputPos;
    private static short probs[];
    private static boolean initialized;
    private static int loadStep;
    private static int loadCount;
    private static int loadTotal;
    /**
     * Bytes consumed through the readStream helpers, reset by readObject before a raw parse.
     */
    private static int bytesRead;
    private static int sectionCount;
    /**
     * Charset name readString passes to decodeString.
     */
    static String encoding;
    private static byte stringBytes[];
    private static int stringOffsets[];
    /**
     * Decoded strings after buildStringTable; while null, getString decodes from stringBytes.
     */
    private static String stringTable[];
    private static RecordStore recordStore;
    private static boolean spriteDataLoaded;

    static {
        // Runs after the field initializers above it, so fixedPointScale is already 256 when
        // sineTable is filled; the angle units come out as 64, 128, 192 and 256.
        angleScale = 256;
        quarterTurn = degreesToAngle(90);
        halfTurn = degreesToAngle(180);
        threeQuarterTurn = degreesToAngle(270);
        fullTurn = degreesToAngle(360);
        lookupSize = 804;
        fixedDiv(46080, 804);
        fixedDiv(256, 360);
        // sin of 0..quarterTurn steps, scaled by fixedPointScale
        sineTable = new int[quarterTurn + 1];
        for (int i = 0; i <= quarterTurn; i++)
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / halfTurn) * fixedPointScale + 0.5);
        initialized = false;
        loadStep = 0;
        loadCount = 0;
        loadTotal = 0;
        bytesRead = 0;
        encoding = "UTF-8";
        spriteDataLoaded = false;
    }
}
