import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Fire on the chat screen's item cell links the player's item into the chat line. */
public class ItemLinkTest {
    @Test
    public void theLinkTagGoesInAtTheCursorAndALineTooLongGetsMessage1040() throws Exception {
        ChatServer server = ChatServer.start("me", 12, true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {24, 8, 1});
        ItemsTest.gear(d, 1, 0, 0x3006, 1); // the dagger in equipment cell 0
        server.send(Utils.MSG_ITEMS, b.toByteArray());
        GameLevel chat = Emulator.openChat();
        TextInputItem field = (TextInputItem) chat.findEntityById(4);
        Emulator.tap(75, 77); // the item cell
        Emulator.key(-5);
        assertEquals("/H\u0000", field.getText());
        assertEquals(1, Utils.itemLinkCount);
        Emulator.tap(300, 255); // Back on the chat form keeps its text in the field
        ((TextField) Emulator.form().get(0)).setString("12345678901234567890123456789012345678901234567890123456789");
        Emulator.command("#965");
        Emulator.tap(75, 77);
        Emulator.key(-5);
        assertEquals(1, Utils.itemLinkCount);
        assertEquals("#1040", Emulator.lastLine(3));
    }
}
