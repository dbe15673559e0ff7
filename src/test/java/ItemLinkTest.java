import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Fire on the chat screen's item cell links the player's item into the chat line. */
public class ItemLinkTest {
    @Test
    public void theLinkTagGoesInAtTheCursorAndALineTooLongGetsMessage1040() throws Exception {
        Emulator.start();
        ActionItem item = new ActionItem();
        item.name = "sword";
        Utils.localPlayer.primaryItems = new Actor[] {item};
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
