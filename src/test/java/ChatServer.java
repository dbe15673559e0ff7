import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The tests' own stand-in for the game server on a free port of this machine: it takes the one
 * client connection and speaks the messages described in stubs/GameServer.java.
 */
final class ChatServer {
    DataInputStream in;
    DataOutputStream out;

    /** Points the client's Game-Server setting here, starts it and sends it the local player. */
    ChatServer(String name, int level, boolean permission) throws Exception {
        ServerSocket server = new ServerSocket(0);
        System.setProperty("Game-Server", "socket://localhost:" + server.getLocalPort());
        Emulator.start();
        Socket client = server.accept();
        client.setSoTimeout(5000);
        in = new DataInputStream(client.getInputStream());
        out = new DataOutputStream(client.getOutputStream());
        out.writeShort(8 + name.length());
        out.writeByte(Utils.MSG_PLAYER);
        out.writeUTF(name);
        out.writeShort(level);
        out.writeByte(permission ? 1 : 0);
        out.flush();
    }

    /** A line from sender on channel (names and texts in ASCII). */
    void line(int channel, String sender, String text) throws Exception {
        out.writeShort(8 + sender.length() + text.length());
        out.writeByte(Utils.MSG_LINE);
        out.writeByte(channel);
        out.writeUTF(sender);
        out.writeUTF(text);
        out.flush();
        Emulator.frames(3);
    }

    /** A message of this type with this payload. */
    void send(int type, byte[] payload) throws Exception {
        out.writeShort(3 + payload.length);
        out.writeByte(type);
        out.write(payload);
        out.flush();
        Emulator.frames(3);
    }

    /** The local player again, "me" of level 12 with chat permission, now with hp 100, energy 50, class 1. */
    void playerStats() throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF("me");
        d.write(new byte[] {0, 12, 1, 0, 100, 0, 50, 1, 0});
        send(Utils.MSG_PLAYER, b.toByteArray());
    }

    /** The payload of the client's next message of this type; messages of other types are skipped. */
    DataInputStream expect(int type) throws Exception {
        while (true) {
            byte[] m = new byte[in.readUnsignedShort() - 2];
            in.readFully(m);
            if (m[0] == type)
                return new DataInputStream(new ByteArrayInputStream(m, 1, m.length - 1));
        }
    }

    /** The payload of the client's next message, which must be of this type. */
    DataInputStream next(int type) throws Exception {
        byte[] m = new byte[in.readUnsignedShort() - 2];
        in.readFully(m);
        if (m[0] != type)
            throw new AssertionError("message type " + m[0] + ", expected " + type);
        return new DataInputStream(new ByteArrayInputStream(m, 1, m.length - 1));
    }
}
