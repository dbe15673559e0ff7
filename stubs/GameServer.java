import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's server, which is not part of this project: just enough of it for the
 * client's chat and item jobs. Start it with `java stubs/GameServer.java [port]` (port 7600 by default, the
 * client's default Game-Server address socket://localhost:7600).
 *
 * Each client gets the local player's data on connect: the name playerN (N counts the clients),
 * odd clients level 12 with chat permission, even clients level 5 without, so that two clients
 * show both sides of the channel rules, with 100 hp and 50 energy, class 1, sub-kind 0; then the
 * player's bag, equipment and skill bar (a few items of each kind of the client's /items tables)
 * and two buffs, one with two days left and one with two hours. The server keeps each client's
 * bag as its put-on and use messages change it, so the bag it sends again agrees with the client's.
 * Clients 1 and 2, 3 and 4, ... form parties of two (the first to connect leads); each member gets
 * the party's names when the party changes. Chat lines go to every client (a party-channel line to
 * the party only), a whisper to the named player only, each with the uids of its linked items, and
 * a GM line or a request is answered with a line.
 *
 * Messages in both directions: [u16 length][u8 type][payload], big-endian, the length counting
 * the whole message; UTF = DataOutputStream.writeUTF (u16 byte count, modified UTF-8).
 * Client to server (Utils.MSG_*):
 *   1 event      u16 source level id (-1 none), u16 group id, u16 command kind, u8 n, n x i32
 *                values, u8 m, m extras (u8 0 + i32, or u8 1 + UTF): answered with a line
 *   2 chat       u8 channel type, UTF text, u8 n, n x u16 linked item uid: sent on to everyone,
 *                on the party channel 4 to the sender's party only
 *   3 whisper    UTF target name, UTF text, u8 n, n x u16 linked item uid: sent to the target
 *   4 GM         UTF command line: answered with a line
 *   5 tracker    u16 tracker handle, u8 state            (5, 6, 7 and 9: see "quests" below,
 *   6 finish     i32 tracker id                           the others are only logged)
 *   7 attack     u16 attack stage, u8 immediate
 *   8 special    u8 special attack type
 *   9 interact   u16 target id, u16 extra
 *  10 refresh    u8 n, n x u16 item uid
 *  11 equip      u16 item uid, u8 bag place, u8 equipment cell (gear put on)
 *  12 skill      u16 skill uid, i16 target unit id (-1 none) (a skill used)
 * Server to client (at least 6 bytes each, as ConnectionThread.read needs):
 *   1 player     UTF name, u16 level, u8 chat permission (1/0), u16 hp, u16 energy, u8 class,
 *                u8 sub-kind (the last four may be left out)
 *   2 line       u8 channel, UTF sender ("" for the server's own lines), UTF text, u8 n, n x u16
 *                linked item uid (the text's tag "/H" + (char) i links item i); channel 5 is a
 *                whisper to this client, channel 3 the server's answers
 *   3 items      u8 bag places, u8 skill bar places, u8 n, n x (u8 where: 0 bag, 1 equipment
 *                cell, 2 skill bar; u8 place; u16 uid; then by the uid's kind (its top four bits):
 *                2 a stack: u8 count, u8 state; 3 gear: u16 level, u16 max level, u8 charges,
 *                u16 durability, u8 rank, u8 quantity, u8 usable, u8 stock, u8 a, a x (u8 attribute,
 *                u16 value), u8 s, s x i16 socket; 4 a skill: u8 phase, i32 cooldown (ms), u16
 *                level, u8 count, i32 cooldown left (ms); 9 a record: u8 e, e x (u8 key, u16 value))
 *   4 buffs      u8 n, n x (u16 code, i32 ms left)
 *   5 party      u8 n, n x UTF name: the client's party, its leader first (n = 0: no party),
 *                then u16 0 (so that even an empty party is 6 bytes long)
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
        final int number;
        final String name;
        DataOutputStream out;

        Client(Socket socket, int n) {
            this.socket = socket;
            this.number = n;
            this.name = "player" + n;
            try {
                out = new DataOutputStream(socket.getOutputStream());
                player(n % 2 == 1 ? 12 : 5, n % 2 == 1);
                items();
                buffs();
            } catch (IOException e) {
                System.out.println(name + ": " + e);
            }
            System.out.println(name + " connected");
        }

        /** The connected members of this client's party of two, the first to connect first. */
        List<Client> party() {
            List<Client> members = new ArrayList<>();
            for (Client c : clients) {
                if ((c.number - 1) / 2 == (number - 1) / 2) {
                    members.add(c);
                }
            }
            members.sort((a, b) -> a.number - b.number);
            return members;
        }

        /** Sends each member of this client's party its names; a party of one is no party. */
        void sendParty() throws IOException {
            List<Client> members = party();
            for (Client c : members) {
                c.partyNames(members.size() > 1 ? members : new ArrayList<Client>());
            }
        }

        synchronized void partyNames(List<Client> members) throws IOException {
            DataOutputStream m = begin(5);
            m.writeByte(members.size());
            for (Client c : members) {
                m.writeUTF(c.name);
            }
            m.writeShort(0);
            send();
            System.out.println(name + ": party " + members.size());
        }

        public void run() {
            try {
                sendParty();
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
            try {
                for (Client c : party()) {
                    c.sendParty();
                }
            } catch (IOException e) {
            }
        }

        void handle(int type, DataInputStream in) throws IOException {
            if (questMessage(type, in)) {
                return;
            }
            if (type == 1) {
                int level = in.readShort(), group = in.readShort(), kind = in.readShort();
                System.out.println(name + ": request kind " + kind + " from level " + level + " widget " + group);
                line(3, "", "request " + kind + " done");
            } else if (type == 2) {
                int channel = in.readUnsignedByte();
                String text = in.readUTF();
                int[] links = links(in);
                System.out.println(name + " on channel " + channel + ": " + text);
                for (Client c : channel == 4 ? party() : clients) {
                    c.line(channel, name, text, links);
                }
            } else if (type == 3) {
                String target = in.readUTF(), text = in.readUTF();
                int[] links = links(in);
                System.out.println(name + " to " + target + ": " + text);
                for (Client c : clients) {
                    if (c.name.equals(target)) {
                        c.line(5, name, text, links);
                    }
                }
            } else if (type == 4) {
                String command = in.readUTF();
                System.out.println(name + " GM: " + command);
                line(3, "", "GM " + command + " done");
            } else {
                System.out.println(name + ": message " + type);
            }
        }

        /** The uids of the items linked into a chat line or a whisper. */
        static int[] links(DataInputStream in) throws IOException {
            int[] uids = new int[in.readUnsignedByte()];
            for (int i = 0; i < uids.length; i++) {
                uids[i] = in.readUnsignedShort();
            }
            return uids;
        }

        void line(int channel, String sender, String text) throws IOException {
            line(channel, sender, text, new int[0]);
        }

        synchronized void line(int channel, String sender, String text, int[] links) throws IOException {
            DataOutputStream m = begin(2);
            m.writeByte(channel);
            m.writeUTF(sender);
            m.writeUTF(text);
            m.writeByte(links.length);
            for (int uid : links) {
                m.writeShort(uid);
            }
            send();
        }

        synchronized void player(int level, boolean permission) throws IOException {
            DataOutputStream m = begin(1);
            m.writeUTF(name);
            m.writeShort(level);
            m.writeByte(permission ? 1 : 0);
            m.writeShort(100);
            m.writeShort(50);
            m.writeByte(1);
            m.writeByte(0);
            send();
        }

        /**
         * The client's bag, equipment cells and skill bar, one row of four per item: {where (0 bag,
         * 1 equipment cell, 2 skill bar), place, uid, n}, n by the item's kind: the count of a
         * stack, the level of gear, the value of a record or the cooldown of a skill. Its put-on
         * and use messages change it.
         */
        final List<int[]> bag = new ArrayList<>(Arrays.asList(
                new int[] {0, 0, QUEST_ITEM, 3}, // levels 1-99, 3 s
                new int[] {0, 1, 0x2002, 2}, // levels 30-99
                new int[] {0, 2, 0x2003, 1}, // a server request (type 5)
                new int[] {0, 3, 0x2004, 4}, // not for the player
                new int[] {0, 10, 0x2005, 1}, // no cooldown
                new int[] {0, 4, 0x3001, 1}, // cell 0
                new int[] {0, 5, 0x3002, 1}, // level 20 needed
                new int[] {0, 6, 0x3003, 1}, // class 3 only
                new int[] {0, 7, 0x3004, 1}, // not gear
                new int[] {0, 8, 0x3005, 3}, // cell 5, level 3
                new int[] {0, 9, 0x9601, 500}, // a record
                new int[] {1, 0, 0x3006, 1},
                new int[] {1, 3, 0x3007, 2},
                new int[] {2, 0, 0x4001, 4000},
                new int[] {2, 1, 0x4002, 6000}, // needs a target
                new int[] {2, 2, 0x4003, 8000}, // level 30 needed
                new int[] {2, 3, 0x4004, 5000}, // costs 80 energy
                new int[] {2, 4, 0x4005, 5000})); // owned: needs a target

        /** The row of the item at this place, or null. */
        int[] at(int where, int place) {
            for (int[] row : bag) {
                if (row[0] == where && row[1] == place) {
                    return row;
                }
            }
            return null;
        }

        /** The bag (24 places), the equipment cells and the skill bar (8 places). */
        synchronized void items() throws IOException {
            DataOutputStream m = begin(3);
            m.writeByte(24);
            m.writeByte(8);
            m.writeByte(bag.size());
            for (int[] row : bag) {
                int kind = row[2] >> 12;
                if (kind == 2) {
                    stack(m, row[1], row[2], row[3]);
                } else if (kind == 3) {
                    gear(m, row[0], row[1], row[2], row[3]);
                } else if (kind == 4) {
                    skill(m, row[1], row[2], row[3], 1);
                } else {
                    m.writeByte(row[0]); // a record, one entry
                    m.writeByte(row[1]);
                    m.writeShort(row[2]);
                    m.writeByte(1);
                    m.writeByte(1);
                    m.writeShort(row[3]);
                }
            }
            send();
        }

        static void stack(DataOutputStream m, int place, int uid, int count) throws IOException {
            m.writeByte(0);
            m.writeByte(place);
            m.writeShort(uid);
            m.writeByte(count);
            m.writeByte(0);
        }

        static void gear(DataOutputStream m, int where, int place, int uid, int level) throws IOException {
            m.writeByte(where);
            m.writeByte(place);
            m.writeShort(uid);
            m.writeShort(level);
            m.writeShort(4);
            m.writeByte(0);
            m.writeShort(90);
            m.writeByte(1);
            m.writeByte(1);
            m.writeByte(1);
            m.writeByte(1);
            m.writeByte(1); // attribute 7 (attack) 12
            m.writeByte(7);
            m.writeShort(12);
            m.writeByte(0);
        }

        static void skill(DataOutputStream m, int place, int uid, int cooldown, int level) throws IOException {
            m.writeByte(2);
            m.writeByte(place);
            m.writeShort(uid);
            m.writeByte(0);
            m.writeInt(cooldown);
            m.writeShort(level);
            m.writeByte(0);
            m.writeInt(0);
        }

        /** Two buffs: two days and two hours left. */
        synchronized void buffs() throws IOException {
            DataOutputStream m = begin(4);
            m.writeByte(2);
            m.writeShort(0x8001);
            m.writeInt(2 * 86400000);
            m.writeShort(0x8002);
            m.writeInt(2 * 3600000);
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

        // Once the client's first data is sent, it gets the session (mode 0) and two quests: one to
        // carry QUEST_ITEM_COUNT of the item QUEST_ITEM (the bag's place 0 holds 3 of it at
        // first), whose walk goes to QUEST_PLACE, and one to reach the map unit QUEST_UNIT. Reaching
        // QUEST_PLACE (interact) gives one more of the item (the bag sent again), a use of a stack
        // (attack) takes one of it; reaching QUEST_UNIT gives the second quest's progress. Gear put
        // on (equip) changes places with what its cell held. Tracker states and finished quests
        // the client reports are recorded (printed).
        // Server to client:
        //  20 quests    u8 session mode, u8 n, n quests: definition (i32 id, u8 type 1, u8
        //               category, u8 level, u8 flagged, u8 state, u16 handle, u8 L, L-1 bytes
        //               UTF-16LE name + 1 byte, u8 s, s x (u16 target, u16 required)), progress
        //               (u8 p, p x (u16 target, u16 amount)), walk (u16 map id, u16 x, u16 y,
        //               u16 target id)
        //  21 progress  i32 quest id, u8 p, p x (u16 target, u16 amount)

        /** The quest's item, a stack, and how many of it the quest needs. */
        static final int QUEST_ITEM = 0x2001;
        static final int QUEST_ITEM_COUNT = 5;
        /** The place of map 1 where one more of the item is given (kind 7), and the quest's unit (kind 6). */
        static final int QUEST_PLACE = 0x7001;
        static final int QUEST_UNIT = 0x6001;
        /** Tracker states the client reported, by handle. */
        final Map<Integer, Integer> trackerStates = new HashMap<>();

        /** The session and the two quests: the item one walks to a place of map 1, the unit one to the unit. */
        synchronized void quests() throws IOException {
            DataOutputStream m = begin(20);
            m.writeByte(0);
            m.writeByte(2);
            quest(m, 1, 1, "#quest1", QUEST_ITEM, QUEST_ITEM_COUNT);
            m.writeByte(0); // no progress: the client counts the items
            walk(m, 600, 424, QUEST_PLACE);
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

        /**
         * A tracker state or a finished quest is recorded; reaching QUEST_PLACE gives one more of
         * the item (in the first free place when the bag has none), a use of a stack takes one of
         * it, gear put on changes places with the cell's, reaching QUEST_UNIT completes quest 2.
         */
        boolean questMessage(int type, DataInputStream in) throws IOException {
            if (type == 5) {
                int handle = in.readUnsignedShort(), state = in.readUnsignedByte();
                trackerStates.put(handle, state);
                System.out.println(name + ": tracker " + handle + " state " + state + ", states " + trackerStates);
            } else if (type == 6) {
                System.out.println(name + ": quest " + in.readInt() + " finished");
            } else if (type == 7) {
                int place = in.readUnsignedShort();
                System.out.println(name + ": used the stack at place " + place);
                int[] row = at(0, place);
                if (row != null && --row[3] <= 0) {
                    bag.remove(row);
                }
            } else if (type == 9) {
                int target = in.readUnsignedShort();
                System.out.println(name + ": reached " + target);
                if (target == QUEST_UNIT) {
                    progress(2, QUEST_UNIT, 1);
                }
                if (target == QUEST_PLACE) {
                    int[] row = null;
                    for (int[] r : bag) {
                        if (r[0] == 0 && r[2] == QUEST_ITEM) {
                            row = r;
                        }
                    }
                    int free = 0;
                    while (at(0, free) != null) {
                        free++;
                    }
                    if (row == null) {
                        bag.add(row = new int[] {0, free, QUEST_ITEM, 0});
                    }
                    row[3]++;
                    items();
                }
            } else if (type == 11) {
                int uid = in.readUnsignedShort(), place = in.readUnsignedByte(), cell = in.readUnsignedByte();
                System.out.println(name + ": put on " + Integer.toHexString(uid) + " from place " + place + " in cell " + cell);
                int[] gear = at(0, place), old = at(1, cell);
                if (old != null) {
                    old[0] = 0;
                    old[1] = place;
                }
                if (gear != null) {
                    gear[0] = 1;
                    gear[1] = cell;
                }
            } else {
                return false;
            }
            return true;
        }
    }
}
