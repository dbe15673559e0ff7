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
 *   5 tracker    u16 tracker handle, u8 state            (5, 6 and 9: see "quests" below; 7,
 *   6 finish     i32 tracker id                           8 and 10 are only logged)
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
                quests();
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
            if (questMessage(type, in))
                return;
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

        // ---- quests ----
        //
        // Once the client's first data is sent, it gets the session (mode 0) and two quests, one
        // to carry QUEST_ITEM_COUNT of the item QUEST_ITEM, one to reach the map unit QUEST_UNIT;
        // the player reaching that unit (interact) gets the second quest's progress. Tracker states
        // and finished quests the client reports are recorded (printed). Server to client:
        //  20 quests    u8 session mode, u8 n, n quests: definition (i32 id, u8 type 1, u8
        //               category, u8 level, u8 flagged, u8 state, u16 handle, u8 L, L-1 bytes
        //               UTF-16LE name + 1 byte, u8 s, s x (u16 target, u16 required)), progress
        //               (u8 p, p x (u16 target, u16 amount)), walk (u16 map id, u16 x, u16 y,
        //               u16 target id)
        //  21 progress  i32 quest id, u8 p, p x (u16 target, u16 amount)

        /** The quest's item: a stack that the bag holds (the items of the client's /items tables). */
        static final int QUEST_ITEM = 0x2001;
        static final int QUEST_ITEM_COUNT = 5;
        /** The quest's unit: a unit of the client's map 1 (kind 6). */
        static final int QUEST_UNIT = 0x6001;
        /** Tracker states the client reported, by handle. */
        final java.util.Map<Integer, Integer> trackerStates = new java.util.HashMap<>();

        /** The session and the two quests: the item one walks to a place of map 1, the unit one to the unit. */
        synchronized void quests() throws IOException {
            DataOutputStream m = begin(20);
            m.writeByte(0);
            m.writeByte(2);
            quest(m, 1, 1, "#quest1", QUEST_ITEM, QUEST_ITEM_COUNT);
            m.writeByte(0); // no progress: the client counts the items
            walk(m, 600, 424, QUEST_ITEM);
            quest(m, 2, 3, "#quest2", QUEST_UNIT, 1);
            m.writeByte(1);
            m.writeShort(QUEST_UNIT);
            m.writeShort(0);
            walk(m, 408, 104, QUEST_UNIT);
            send();
        }

        /** A definition of type 1, in progress (state 2), handle = id, one slot. */
        static void quest(DataOutputStream m, int id, int category, String name, int target, int required) throws IOException {
            m.writeInt(id);
            m.writeByte(1);
            m.writeByte(category);
            m.writeByte(1);
            m.writeByte(0);
            m.writeByte(2);
            m.writeShort(id);
            m.writeByte(2 * name.length() + 1);
            m.write(name.getBytes("UTF-16LE"));
            m.writeByte(0);
            m.writeByte(1);
            m.writeShort(target);
            m.writeShort(required);
        }

        static void walk(DataOutputStream m, int x, int y, int target) throws IOException {
            m.writeShort(1);
            m.writeShort(x);
            m.writeShort(y);
            m.writeShort(target);
        }

        synchronized void progress(int id, int target, int amount) throws IOException {
            DataOutputStream m = begin(21);
            m.writeInt(id);
            m.writeByte(1);
            m.writeShort(target);
            m.writeShort(amount);
            send();
        }

        /** A tracker state or a finished quest is recorded; reaching QUEST_UNIT completes quest 2. */
        boolean questMessage(int type, DataInputStream in) throws IOException {
            if (type == 5) {
                int handle = in.readUnsignedShort(), state = in.readUnsignedByte();
                trackerStates.put(handle, state);
                System.out.println(name + ": tracker " + handle + " state " + state + ", states " + trackerStates);
            } else if (type == 6) {
                System.out.println(name + ": quest " + in.readInt() + " finished");
            } else if (type == 9) {
                int target = in.readUnsignedShort();
                System.out.println(name + ": reached " + target);
                if (target == QUEST_UNIT)
                    progress(2, QUEST_UNIT, 1);
            } else {
                return false;
            }
            return true;
        }
    }
}
