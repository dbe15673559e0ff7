import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Whispers: the partner picked in the chat log, the partner's row of the chat form, the whisper form. */
public class WhisperTest {
    @Test
    public void thePartnersRowWhispersAndTheWhisperFormShowsTheLastSixLines() throws Exception {
        ChatServer server = ChatServer.start("me", 12, true);
        Emulator.openChat();
        // Wider than the log's text column, so the row scrolls.
        server.line(2, "other", "hey, this line is a good deal wider than the text column of the chat log, so it scrolls");
        Emulator.tap(400, 25); // the first tap selects the log row, whose text then scrolls sideways,
        ItemListView log = (ItemListView) Utils.topLevel().findEntityById(2);
        // Column 1's value at index 3, which grows while the text scrolls.
        int scroll = log.getCurrentItem().slotData[1][3];
        Emulator.frames(4);
        assertTrue(log.getCurrentItem().slotData[1][3] > scroll);
        Emulator.tap(400, 25); // the second picks its sender
        assertEquals("other", Utils.whisperTarget);
        Emulator.tap(300, 255);
        // Item 1 is the channel choice; index 4 holds the partner.
        ChoiceGroup channels = (ChoiceGroup) Emulator.form().get(1);
        assertEquals("other", channels.getString(4));
        channels.setSelectedIndex(4, true);
        ((TextField) Emulator.form().get(0)).setString("psst");
        Emulator.command("#1443");
        DataInputStream m = server.next(Utils.MSG_WHISPER);
        assertEquals("other", m.readUTF());
        assertEquals("psst", m.readUTF());

        // Six lines to fill the whisper form's six rows.
        for (int i = 1; i <= 6; i++) {
            server.line(5, "other", "w" + i);
        }
        Emulator.tap(595, 255); // the whisper-form button, then a tap on the chat field
        Emulator.tap(300, 255);
        Form form = Emulator.form();
        assertEquals("other", form.getTitle());
        assertEquals("other:", ((StringItem) form.get(1)).getLabel());
        // Rows 1 to 6 run oldest to newest.
        assertEquals("w1", ((StringItem) form.get(1)).getText());
        assertEquals("w6", ((StringItem) form.get(6)).getText());
        ((TextField) form.get(0)).setString("bye");
        Emulator.command("#1443"); // the form stays open and shows the line sent
        // The line sent becomes the newest row and w1 drops out: w2 to w6, then "bye".
        assertEquals("bye", ((StringItem) form.get(6)).getText());
        assertEquals("#1450:", ((StringItem) form.get(6)).getLabel());
        m = server.next(Utils.MSG_WHISPER);
        assertEquals("other", m.readUTF());
        assertEquals("bye", m.readUTF());
    }
}
