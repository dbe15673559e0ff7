/*
 * Background loop that moves bytes from its owner's input stream into the owner's receive ring. It
 * polls available, yielding while nothing is ready, reads at most 255 bytes into a scratch array,
 * and then copies them into the ring under the owner's lock, growing or shrinking the ring as
 * needed. On end of stream, an error or a cleared flag, it closes the input and drops inBuffer, so
 * the owner's read returns null from then on.
 */
import java.io.IOException;

final class InputReader extends Thread
{
    public InputReader(ConnectionThread owner) { this.owner = owner; buffer = new byte[255]; errorCount = 0; }

    /**
     * A failure returns 0, so polling goes on, and any success resets the count. The 21st failure
     * in a row throws, which ends run.
     */
    private int available() throws IOException { int r = 0;
        try { if (owner.input != null) { r = owner.input.available(); errorCount = 0; }
        } catch (Throwable t) { errorCount++;
        } finally { if (errorCount > 20) { errorCount = 0; throw new IOException(); } }
        return r;
    }

    /**
     * running is set before the thread starts, so the owner's send loop, which tests
     * reader.running, does not stop at once.
     */
    public final void start() { this.running = true; super.start(); }

    public final void run() {
        while (this.running) { if (owner.input == null) { this.running = false;
        } else { int count = 255;
            // Waits with yield until bytes are ready or the flag clears, then caps count at 255 to
            // fit buffer.
            try { int ready = 0; while (this.running && (ready = this.available()) == 0) Thread.yield();
                count = GameLoopCanvas.min(ready, 255);
            } catch (Exception e) { this.running = false; }
            // n stays -2 when the read throws, so that case ends the loop just like end of stream.
            int n = -2;
            try { n = this.owner.input.read(this.buffer, 0, count); } catch (Exception e) { this.running = false; }
            if (n < 0) { this.running = false;
            } else { synchronized (this.owner) {
                if (this.owner.inBuffer == null) { this.running = false;
                } else { int avail = ConnectionThread.getInAvailable(this.owner);
                    // 10000 bytes buffered in a 10240 ring with n 255 gives 10255 >= 10240, so the
                    // new size is max(12288, 10256) = 12288. A ring grown past 10240 shrinks back
                    // once its contents drop below that.
                    if (avail + n >= this.owner.inBuffer.length) ConnectionThread.resizeIn(this.owner, GameLoopCanvas.max(this.owner.inBuffer.length * 120 / 100, avail + n + 1)); else if (avail + n < 10240 && this.owner.inBuffer.length > 10240) ConnectionThread.resizeIn(this.owner, 10240);
                    if (!GameLoopCanvas.copyRing(this.buffer, 0, this.owner.inBuffer, this.owner.inWritePos, n)) { this.running = false;
                    } else { this.owner.inWritePos += n; this.owner.inWritePos %= this.owner.inBuffer.length;
                } } } } } Thread.yield(); }
        try { if (this.owner.input != null) this.owner.input.close(); } catch (Exception e) {}
        // inBuffer is nulled under the lock, so the owner's read sees it gone.
        this.owner.input = null; synchronized (this.owner) { this.owner.inBuffer = null; } this.buffer = null;
    }

    private final ConnectionThread owner;
    private int errorCount;
    boolean running;
    private byte[] buffer;
}
