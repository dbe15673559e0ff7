import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The tests' own stand-in for the game server on a free port of this machine: it takes the one
 * client connection and speaks the messages described in stubs/GameServer.java.
 */
final class ChatServer {
    /** The one connection of this test JVM, kept when a test class's set-up runs again. */
    private static ChatServer connected;
    DataInputStream in;
    DataOutputStream out;

    /** Points the client's Game-Server setting here, starts it once and sends it the local player. */
    static ChatServer start(String name, int level, boolean permission) throws Exception {
        // Later test classes reuse this connection and only resend the player.
        if (connected == null) {
            connected = new ChatServer();
        }
        connected.player(name, level, permission);
        return connected;
    }

    private ChatServer() throws Exception {
        ServerSocket server = new ServerSocket(0);
        // Must be set before Emulator.start so the client connects to this port; port 0 lets the
        // system pick a free one.
        System.setProperty("Game-Server", "socket://localhost:" + server.getLocalPort());
        Emulator.start();
        // Blocks until the client started above connects.
        Socket client = server.accept();
        // A read with no message arriving fails after five seconds.
        client.setSoTimeout(5000);
        in = new DataInputStream(client.getInputStream());
        out = new DataOutputStream(client.getOutputStream());
    }

    /** The local player: its name, level and chat permission. */
    void player(String name, int level, boolean permission) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(name);
        d.writeShort(level);
        d.writeByte(permission ? 1 : 0);
        send(Utils.MSG_PLAYER, b.toByteArray());
    }

    /** A line from sender on channel linking the items of these uids. */
    void line(int channel, String sender, String text, int... uids) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(channel);
        d.writeUTF(sender);
        d.writeUTF(text);
        // The count is one byte and each uid two.
        d.writeByte(uids.length);
        for (int uid : uids) {
            d.writeShort(uid);
        }
        send(Utils.MSG_LINE, b.toByteArray());
    }

    /** The local player's party, its leader first. */
    void party(String... names) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(names.length);
        for (String name : names) {
            d.writeUTF(name);
        }
        d.writeShort(0);
        send(Utils.MSG_PARTY, b.toByteArray());
    }

    /** A message of this type with this payload. */
    void send(int type, byte[] payload) throws Exception {
        // The length counts its own two bytes and the type byte, so a 7-byte payload is sent as
        // length 10.
        out.writeShort(3 + payload.length);
        out.writeByte(type);
        out.write(payload);
        out.flush();
        Emulator.frames(3);
    }

    /** The local player again, "me" of level 12 with chat permission, now with hp 100, energy 50, class 1. */
    void playerStats() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF("me");
        // Laid out as in player(): level 12 as a short and permission 1, then hp 100 and energy 50
        // as shorts, class 1 and a last zero byte.
        d.write(new byte[] {0, 12, 1, 0, 100, 0, 50, 1, 0});
        send(Utils.MSG_PLAYER, b.toByteArray());
    }

    /** The payload of the client's next message of this type; messages of other types are skipped. */
    DataInputStream expect(int type) throws Exception {
        // Skipped messages are consumed.
        while (true) {
            // Drops the two length bytes: m[0] is the type and the rest is the payload.
            byte[] m = new byte[in.readUnsignedShort() - 2];
            in.readFully(m);
            if (m[0] == type) {
                return new DataInputStream(new ByteArrayInputStream(m, 1, m.length - 1));
            }
        }
    }

    /** The payload of the client's next message, which must be of this type. */
    DataInputStream next(int type) throws Exception {
        byte[] m = new byte[in.readUnsignedShort() - 2];
        in.readFully(m);
        if (m[0] != type) {
            throw new AssertionError("message type " + m[0] + ", expected " + type);
        }
        return new DataInputStream(new ByteArrayInputStream(m, 1, m.length - 1));
    }
}
