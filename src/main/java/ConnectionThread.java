/*
 * Carries length-prefixed messages over a stream connection opened from a URL. Callers queue
 * messages with write into a ring buffer that can grow, and the run loop started by begin sends
 * each two-byte length header and its payload to the output stream. An InputReader thread fills a
 * second ring that read takes messages from. Both rings and their positions are guarded by this
 * object's monitor, which the reader also locks.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionThread extends Thread
{
    /**
     * The rings start at 10240 bytes in and 2048 bytes out, and these sizes are also the targets a
     * grown ring shrinks back to.
     */
    public ConnectionThread(String url) {
        inBuffer     = new byte[10240];
        inReadPos    = 0;
        inWritePos   = 0;
        outBuffer    = new byte[2048];
        outReadPos   = 0;
        outWritePos  = 0;
        header       = new byte[2];
        sendBuffer   = new byte[2048];
        this.url = url;
    }

    /**
     * Returns at once if running is already set; otherwise run executes on a new thread wrapping
     * this object, and a failure to start is ignored.
     */
    public final void begin() {
        if (running) return;
        try { (new Thread(this)).start(); } catch (Exception e) {}
    }

    /**
     * Only clears the flag; run sees it on its next pass and then tears the connection down.
     */
    public final void close() {
        running = false;
    }

    /**
     * Each message is stored as a two-byte length followed by the payload. Nothing is queued once
     * run has dropped outBuffer.
     */
    public final void write(byte[] src, int start, int len) { synchronized (this) { if (outBuffer == null) return;
        int avail = outAvailable();
        // With 2000 bytes queued in a 2048 ring and len 100, 2102 >= 2048, so the new size is
        // max(2457, 2103) = 2457. A ring grown past 2048 shrinks back once the queue plus the new
        // message is under 2048.
        if (avail + len + 2 >= outBuffer.length) resizeOut(GameLoopCanvas.max(outBuffer.length * 120 / 100, avail + len + 2 + 1)); else if (avail + len + 2 < 2048 && outBuffer.length > 2048) resizeOut(2048);
        GameLoopCanvas.writeShort(header, 0, (short)len);
        // Positions advance only when the copy succeeds, and the modulo keeps them inside the
        // ring.
        if (GameLoopCanvas.copyRing(header, 0, outBuffer, outWritePos, 2)) { outWritePos += 2; outWritePos %= outBuffer.length; }
        if (GameLoopCanvas.copyRing(src, start, outBuffer, outWritePos, len)) { outWritePos += len; outWritePos %= outBuffer.length; }
}
    }

    /**
     * Returns null when too little has arrived or the buffer is gone. dst is reused when it is
     * large enough and replaced otherwise, so callers must use the returned array.
     */
    public final byte[] read(byte[] dst) { synchronized (this) { if (this.inBuffer == null) return null;
        int avail = this.inAvailable();
        if (avail < 6) return null;
        if (!GameLoopCanvas.copyRing(this.inBuffer, this.inReadPos, this.header, 0, 2)) return null;
        // The mask turns the signed short into a length from 0 to 65535.
        int len = GameLoopCanvas.readShortBE(header, 0) & '\uFFFF';
        if (avail < len) return null;
        if (dst == null || dst.length < len) { dst = new byte[len]; }
        if (!GameLoopCanvas.copyRing(this.inBuffer, this.inReadPos, dst, 0, len)) return null;
        this.inReadPos += len; this.inReadPos %= this.inBuffer.length;
        return dst;
} }

    /**
     * Counts the bytes between the read and write positions, measured across the ring's wrap.
     */
    private int outAvailable() { return GameLoopCanvas.ringDistance(outReadPos, outWritePos, outBuffer.length); }

    private int inAvailable() { return GameLoopCanvas.ringDistance(inReadPos, inWritePos, inBuffer.length); }

    /**
     * If a new array comes back, the queued bytes are taken to start at index 0, so the read
     * position resets and the write position equals the byte count.
     */
    private void resizeOut(int newSize) { int avail = outAvailable();
        byte[] nb = GameLoopCanvas.resizeBuffer(outBuffer, outReadPos, outWritePos, newSize);
        if (outBuffer != nb) { outBuffer = nb; outReadPos = 0; outWritePos = avail; } }

    /**
     * Opens the connection, output and input in turn, and stops silently if any of them is
     * missing; running becomes true only after all three exist.
     */
    public final void run() { running = false;
        try { connection = (StreamConnection)Connector.open(url); } catch (Exception e) {}
        if (connection == null) return;
        output = null; try { output = connection.openOutputStream(); } catch (Exception e) {}
        if (output == null) return;
        input = null; try { input = connection.openInputStream(); } catch (Exception e) {}
        if (input == null) return;
        // The reader starts before the send loop, so incoming data is buffered while messages go
        // out.
        running = true; reader = new InputReader(this); reader.start();
        while (running && reader.running) { synchronized (this) { int avail = outAvailable();
        if (avail > 0) {
        if (!GameLoopCanvas.copyRing(outBuffer, outReadPos, header, 0, 2)) { running = false;
        } else { outReadPos += 2; outReadPos %= outBuffer.length;
        int len = GameLoopCanvas.peekShort(header, 0) & '\uFFFF';
        // sendBuffer only grows, so after one large message later messages reuse that size.
        if (sendBuffer == null || sendBuffer.length < len) { sendBuffer = new byte[len]; }
        if (!GameLoopCanvas.copyRing(outBuffer, outReadPos, sendBuffer, 0, len)) { running = false;
        } else { outReadPos += len; outReadPos %= outBuffer.length;
        try { output.write(sendBuffer, 0, len); output.flush(); } catch (Exception e) { running = false; }
        } } } } Thread.yield(); }
        // Stops the reader through its flag and closes output and the connection. outBuffer is
        // then nulled under the lock, so later write calls return without queuing.
        running = false; if (reader != null) reader.running = false;
        try { if (output != null) output.close(); } catch (Exception e) {}
        output = null;
        try { if (connection != null) connection.close(); } catch (Exception e) {}
        connection = null; synchronized (this) { outBuffer = null; }
        // Waits for the reader to finish closing input and dropping inBuffer.
        try { reader.join(); } catch (Exception e) {}
        try { join(); } catch (Exception e) {}
    }

    /**
     * Package access for InputReader, which calls it while holding the connection's lock.
     */
    static int  getInAvailable(ConnectionThread t) { return t.inAvailable(); }
    /**
     * Static access for InputReader, which calls this while holding the connection's lock.
     */
    static void resizeIn(ConnectionThread t, int n) { int avail = t.inAvailable();
        // Same as resizeOut: a new array holds the buffered bytes from index 0.
        byte[] nb = GameLoopCanvas.resizeBuffer(t.inBuffer, t.inReadPos, t.inWritePos, n);
        if (t.inBuffer != nb) { t.inBuffer = nb; t.inReadPos = 0; t.inWritePos = avail; } }

    /**
     * Set by run only after the streams open; begin checks it and close clears it.
     */
    public boolean       running;
    private InputReader  reader;
    private StreamConnection connection = null;
    protected InputStream    input      = null;
    private OutputStream     output     = null;
    /**
     * InputReader writes inBuffer and inWritePos directly.
     */
    protected byte[] inBuffer; private int inReadPos; protected int inWritePos;
    private byte[]   outBuffer; private int outReadPos, outWritePos;
    private byte[]   header;
    private byte[]   sendBuffer;
    private String   url;
}
