/*
 * Tests ConnectionThread against a loopback ServerSocket standing in as the peer. The first test
 * checks two things: a write made before begin() reaches the peer once the connection is up, and
 * bytes from the peer come back from read() one message at a time. Each message is split off by a
 * two-byte big-endian length that counts its own header. The second test checks that 6000 writes
 * of alternating sizes arrive whole and in order while the peer reads on its own thread.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class ConnectionThreadTest {
    @Test
    public void writesPayloadsAndReadsFramedMessages() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ConnectionThread c = new ConnectionThread("socket://localhost:" + server.getLocalPort());
        c.write("PING".getBytes(), 0, 4); // queued before the connection is up
        c.begin();
        Socket s = server.accept();
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        byte[] got = new byte[4];
        // A socket read may return fewer bytes than asked, so this loops until all four have come.
        for (int n = 0; n < 4;) {
            n += in.read(got, n, 4 - n);
        }
        assertEquals("PING", new String(got));

        OutputStream out = s.getOutputStream();
        // Two frames are sent in one write: the first is 8 bytes long with length field 8, so its
        // header is included; the second is 6 bytes long with length 6.
        out.write(new byte[] { 0, 8, 1, 2, 3, 4, 5, 6, 0, 6, 9, 9, 9, 9 });
        out.flush();
        byte[] dst = new byte[64];
        byte[] msg = null;
        // Bytes reach the connection asynchronously, so this polls up to 500 times, 5 ms apart,
        // about 2.5 s in all, until a whole message is ready.
        for (int i = 0; i < 500 && (msg = c.read(dst)) == null; i++) {
            Thread.sleep(5);
        }
        assertNotNull(msg);
        assertEquals(8, GameLoopCanvas.readUnsignedShortBE(msg, 0));
        // Byte 7 is the first frame's last byte, value 6, so the message holds all 8 bytes and
        // nothing of the next frame.
        assertEquals(6, msg[7]);
        msg = c.read(dst);
        assertEquals(6, GameLoopCanvas.readUnsignedShortBE(msg, 0));
        assertEquals(9, msg[5]);
        // With both frames consumed and no further bytes, read gives null rather than a partial
        // message.
        assertNull(c.read(dst));
        c.close();
        s.close();
        server.close();
    }

    @Test
    public void messagesArriveWholeWhileTheSenderRunsAndTheQueueGrowsAndShrinks() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ConnectionThread c = new ConnectionThread("socket://localhost:" + server.getLocalPort());
        c.begin();
        final Socket s = server.accept();
        // The timeout makes readFully fail instead of hanging; that exception is dropped, so the
        // array comparison below is what reports it.
        s.setSoTimeout(2000);
        // 3000 pairs of a 10000-byte and a 10-byte message, 30,030,000 bytes.
        final byte[] got = new byte[3000 * 10010];
        // A separate reader keeps draining the socket while this thread writes, so the sender does
        // not stall on a full socket buffer.
        Thread reader = new Thread() {
            public void run() {
                try {
                    new DataInputStream(s.getInputStream()).readFully(got);
                } catch (IOException e) {
                } finally {
                    try {
                        s.close();
                    } catch (IOException e) {
                    }
                }
            }
        };
        reader.start();
        // Each 10000-byte message grows the 2048-byte queue and each 10-byte one shrinks it back,
        // while the sender sends what is queued.
        byte[] sent = new byte[got.length];
        // `at` advances by the size just written: even `i` writes 10000 bytes, odd `i` writes 10.
        for (int i = 0, at = 0; i < 6000; at += i % 2 == 0 ? 10000 : 10, i++) {
            // Each message is filled with its own index byte, so a lost, repeated or reordered
            // message shows in the comparison; the marker repeats every 256 messages.
            Arrays.fill(sent, at, at + (i % 2 == 0 ? 10000 : 10), (byte) i);
            c.write(sent, at, i % 2 == 0 ? 10000 : 10);
        }
        reader.join();
        assertArrayEquals(sent, got);
        c.close();
        server.close();
    }
}
