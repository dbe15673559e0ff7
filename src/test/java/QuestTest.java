import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quests of the server: quest 1 to carry 5 of the stack 0x2001 (the bag holds 3), quest 2 to
 * reach the map unit 0x6001; the quest screen is level 14, from the start screen's "#15".
 */
public class QuestTest {
    /**
     * Shared by every test, so the bag and quest states carry over between them.
     */
    static ChatServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ChatServer.start("me", 12, true);
        server.playerStats();
        // The bag holds 3 of the 5 that quest 1 needs.
        bag(3);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {0, 2}); // session mode 0, two quests
        quest(d, 1, 0x2001, 5);
        d.write(new byte[] {0, 0, 1, 2, 88, 1, (byte) 168, 0x70, 1}); // no progress; walk to (600, 424), place 0x7001
        quest(d, 2, 0x6001, 1);
        d.write(new byte[] {1, 0x60, 1, 0, 0, 0, 1, 1, (byte) 152, 0, 104, 0x60, 1}); // 0 of 1; walk to the unit
        server.send(Utils.MSG_QUESTS, b.toByteArray());
    }

    /** A definition: type 1, category = id, level 1, in progress, handle = id, name "#qID", one slot. */
    static void quest(DataOutputStream d, int id, int target, int required) throws Exception {
        d.writeInt(id);
        // The name's digit is '0' + id, so only ids 0 to 9 give one digit.
        d.write(new byte[] {1, (byte) id, 1, 0, 2, 0, (byte) id, 7, '#', 0, 'q', 0, (byte) ('0' + id), 0, 0, 1});
        d.writeShort(target);
        // Target and amount go out as 16-bit values.
        d.writeShort(required);
    }

    /** The server's bag: count of the stack 0x2001 in place 0. */
    static void bag(int count) throws Exception {
        // The count is one byte: counts above 255 wrap.
        server.send(Utils.MSG_ITEMS, new byte[] {24, 8, 1, 0, 0, 0x20, 0x01, (byte) count, 0});
    }


    /** A line of the quest channel 4, without its colours: back 0 the newest. */
    static String questLine(int back) {
        int n = 0;
        // Counts the filled rows of channel 4; the newest is the last filled one.
        while (n < Utils.CHAT_ROWS && Utils.getChatMessage(4, n) != null) {
            n++;
        }
        // With no line yet the index is -1.
        return Utils.formatChatMessage(Utils.getChatMessage(4, n - 1 - back));
    }

    /** Skips the client's tracker states up to this one. */
    static void expectState(int handle, int state) throws Exception {
        DataInputStream m;
        do {
            m = server.expect(Utils.MSG_TRACKER);
        } while (m.readUnsignedShort() != handle || m.readUnsignedByte() != state);
    }

    static String cell(int column) {
        // The text of the current row's column, with its colours stripped.
        return Utils.formatChatMessage(((ItemListView) Utils.topLevel().findEntityById(2)).getCurrentItem().slots[column].text);
    }

    @Test
    public void theCountOfTheItemShowsWhenTheServerSendsOneMoreAndWhenOneIsUsed() throws Exception {
        bag(4);
        assertEquals("#2001 4/5", questLine(0));
        Emulator.toStartScreen();
        Emulator.tap(415, 294); // the bag, its cursor on the stack
        // Fire uses one from the stack; the use goes out for place 0.
        Emulator.key(-5);
        assertEquals(0, server.expect(Utils.MSG_ATTACK).readUnsignedShort());
        assertEquals("#2001 3/5", questLine(0));
        expectState(1, 2);
    }

    @Test
    public void reachingTheAmountCompletesTheQuestShowsItAndSendsItsState() throws Exception {
        bag(5);
        // Reaching 5 of 5 completes quest 1.
        assertEquals("#1536", questLine(0));
        expectState(1, 5);
        assertEquals(1, server.expect(Utils.MSG_FINISH).readInt());
        bag(6); // one more than it needs: completed once
        Emulator.frames(5);
        assertEquals("#1536", questLine(0));
        // The line before is not a second completion.
        assertNotEquals("#1536", questLine(1));
        Emulator.toStartScreen();
        Emulator.tap(515, 294);
        Emulator.frames(5); // the list is filled after the screen opens
        assertEquals("#1536", cell(2)); // quest 1's state
    }

    @Test
    public void theWalkOfAQuestTakesThePlayerToItsUnitOnTheMap() throws Exception {
        Emulator.toStartScreen();
        Emulator.tap(515, 294);
        assertEquals(14, Utils.topLevel().levelId);
        Emulator.key(-2);
        assertEquals("#q2 #1539 #1535", cell(0) + " " + cell(1) + " " + cell(2)); // name, category 2, in progress
        Emulator.key(-5);
        // Fire on the quest's walk opens level 5, the map.
        assertEquals(5, Utils.topLevel().levelId);
        Settings unit = Utils.map.findSprite(20001, 0x6001);
        // Up to 100 steps of 16 frames for the walk to end on the unit.
        for (int i = 0; i < 100 && (Settings.player.posX != unit.posX || Settings.player.posY != unit.posY); i++) {
            Emulator.frames(16);
        }
        assertEquals(unit.posX, Settings.player.posX);
        assertEquals(unit.posY, Settings.player.posY);
        assertEquals(0x6001, server.expect(Utils.MSG_INTERACT).readUnsignedShort()); // sent on arrival
        server.send(Utils.MSG_PROGRESS, new byte[] {0, 0, 0, 2, 1, 0x60, 1, 0, 1});
        // The progress line comes just before the completion line.
        assertEquals("#6001 1/1", questLine(1));
        assertEquals("#1536", questLine(0));
    }
}
