import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's server, which is not part of this project: just enough of it for the
 * client's chat jobs. Start it with `java stubs/GameServer.java [port]` (port 7600 by default, the
 * client's default Game-Server address socket://localhost:7600).
 *
 * Each client gets the local player's data on connect: the name playerN (N counts the clients),
 * odd clients level 12 with chat permission, even clients level 5 without, so that two clients
 * show both sides of the channel rules. Chat lines go to every client, a whisper to the named
 * player only, and a GM line or a request is answered with a line.
 *
 * Messages in both directions: [u16 length][u8 type][payload], big-endian, the length counting
 * the whole message; UTF = DataOutputStream.writeUTF (u16 byte count, modified UTF-8).
 * Client to server (Utils.MSG_*):
 *   1 event      u16 source level id (-1 none), u16 group id, u16 command kind, u8 n, n x i32
 *                values, u8 m, m extras (u8 0 + i32, or u8 1 + UTF): answered with a line
 *   2 chat       u8 channel type, UTF text, u8 n, n x u16 linked item uid: sent on to everyone
 *   3 whisper    UTF target name, UTF text, u8 n, n x u16 linked item uid: sent to the target
 *   4 GM         UTF command line: answered with a line
 *   5 tracker    u16 tracker handle, u8 state            (5 to 10 are only logged)
 *   6 finish     i32 tracker id
 *   7 attack     u16 attack stage, u8 immediate
 *   8 special    u8 special attack type
 *   9 interact   u16 target id, u16 extra
 *  10 refresh    u8 n, n x u16 item uid
 * Server to client (at least 6 bytes each, as ConnectionThread.read needs):
 *   1 player     UTF name, u16 level, u8 chat permission (1/0)
 *   2 line       u8 channel, UTF sender ("" for the server's own lines), UTF text; channel 5 is a
 *                whisper to this client, channel 3 the server's answers
 */
public class GameServer {
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    static int count;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7600);
        System.out.println("game server stand-in on port " + server.getLocalPort());
        while (true) {
            Client c = new Client(server.accept(), ++count);
            clients.add(c);
            new Thread(c).start();
        }
    }

    static class Client implements Runnable {
        final Socket socket;
        final String name;
        DataOutputStream out;

        Client(Socket socket, int n) {
            this.socket = socket;
            this.name = "player" + n;
            try {
                out = new DataOutputStream(socket.getOutputStream());
                player(n % 2 == 1 ? 12 : 5, n % 2 == 1);
            } catch (IOException e) {
                System.out.println(name + ": " + e);
            }
            System.out.println(name + " connected");
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] m = new byte[in.readUnsignedShort() - 2];
                    in.readFully(m);
                    handle(m[0], new DataInputStream(new ByteArrayInputStream(m, 1, m.length - 1)));
                }
            } catch (IOException e) {
                System.out.println(name + " gone");
            }
            clients.remove(this);
        }

        void handle(int type, DataInputStream in) throws IOException {
            if (type == 1) {
                int level = in.readShort(), group = in.readShort(), kind = in.readShort();
                System.out.println(name + ": request kind " + kind + " from level " + level + " widget " + group);
                line(3, "", "request " + kind + " done");
            } else if (type == 2) {
                int channel = in.readUnsignedByte();
                String text = in.readUTF();
                System.out.println(name + " on channel " + channel + ": " + text);
                for (Client c : clients)
                    c.line(channel, name, text);
            } else if (type == 3) {
                String target = in.readUTF(), text = in.readUTF();
                System.out.println(name + " to " + target + ": " + text);
                for (Client c : clients)
                    if (c.name.equals(target))
                        c.line(5, name, text);
            } else if (type == 4) {
                String command = in.readUTF();
                System.out.println(name + " GM: " + command);
                line(3, "", "GM " + command + " done");
            } else {
                System.out.println(name + ": message " + type);
            }
        }

        synchronized void line(int channel, String sender, String text) throws IOException {
            DataOutputStream m = begin(2);
            m.writeByte(channel);
            m.writeUTF(sender);
            m.writeUTF(text);
            send();
        }

        synchronized void player(int level, boolean permission) throws IOException {
            DataOutputStream m = begin(1);
            m.writeUTF(name);
            m.writeShort(level);
            m.writeByte(permission ? 1 : 0);
            send();
        }

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /** Starts a message of this type: two length bytes that send() fills in, then the type. */
        DataOutputStream begin(int type) throws IOException {
            bytes.reset();
            DataOutputStream m = new DataOutputStream(bytes);
            m.writeShort(0);
            m.writeByte(type);
            return m;
        }

        void send() throws IOException {
            byte[] b = bytes.toByteArray();
            b[0] = (byte) (b.length >> 8);
            b[1] = (byte) b.length;
            out.write(b);
            out.flush();
        }
    }
}
