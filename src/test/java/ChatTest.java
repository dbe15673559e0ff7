import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chat lines through the chat form and the server, and the channel rules. */
public class ChatTest {
    static ChatServer server;
    static GameLevel chat;

    @BeforeClass
    public static void start() throws Exception {
        server = ChatServer.start("me", 12, true);
        chat = Emulator.openChat();
    }

    /** Types text in the chat form opened by a tap on the chat field and sends it on channel row. */
    static void send(String text, int row) throws Exception {
        Emulator.tap(300, 255);
        ((TextField) Emulator.form().get(0)).setString(text);
        ((ChoiceGroup) Emulator.form().get(1)).setSelectedIndex(row, true);
        Emulator.command("#1443");
    }

    @Test
    public void aLineGoesOutOnItsChannelAndLinesComeInWithTheSendersName() throws Exception {
        send("hello", 0);
        DataInputStream m = server.next(Utils.MSG_CHAT);
        assertEquals(2, m.readUnsignedByte()); // row 0 is the say channel
        assertEquals("hello", m.readUTF());
        server.line(2, "me", "hello");
        server.line(2, "other", "hi me");
        ItemListView log = (ItemListView) chat.findEntityById(2);
        int n = log.getItemCount();
        assertEquals("other", log.getDataAt(n - 1).elementAt(0));
        assertEquals("me", log.getDataAt(n - 2).elementAt(0));
        assertEquals("hi me", Utils.getChatMessage(2, 1));
    }

    @Test
    public void aLinkedItemArrivesAsItsName() throws Exception {
        server.line(2, "other", "see /H\u0000", 0x3001);
        assertEquals("see [#3001]", Emulator.lastLine(2));
    }

    @Test
    public void channelRulesGiveTheirMessageAndSendNothingUntilThePartyArrives() throws Exception {
        server.player("me", 9, false);
        send("world", 1);
        assertEquals("#1453", Emulator.lastLine(3));
        send("party", 2);
        assertEquals("#1452", Emulator.lastLine(3));
        send("trade", 3);
        assertEquals("#1451", Emulator.lastLine(3));
        send("/GM level 10", 1);
        assertEquals("/GM level 10", server.next(Utils.MSG_GM).readUTF()); // the first message since
        server.party("other", "me");
        send("party", 2);
        DataInputStream m = server.next(Utils.MSG_CHAT);
        assertEquals(4, m.readUnsignedByte());
        assertEquals("party", m.readUTF());
    }
}
