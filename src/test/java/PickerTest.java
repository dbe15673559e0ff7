/*
 * Sends four chat lines and then recalls them through the picker, whose rows list the newest lines
 * first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The recent-input picker of the chat field: '#' or the button "#1454", keys or a tap. */
public class PickerTest {
    @Test
    public void theLastThreeLinesComeBackByKeysOrByATap() throws Exception {
        Emulator.start();
        TextInputItem field = (TextInputItem) Emulator.openChat().findEntityById(4);
        String[] lines = {"one", "two", "three", "four"};
        for (int i = 0; i < lines.length; i++) {
            Emulator.tap(300, 255);
            ((TextField) Emulator.form().get(0)).setString(lines[i]);
            Emulator.command("#1443");
        }
        assertEquals("", field.getText());
        Emulator.key('#'); // newest first: four, three, two
        // One step down from "four" lands on "three", which fire copies into the field.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals("three", field.getText());
        Emulator.tap(515, 255);
        int row = Utils.fonts[0].getLineHeight() + 4;
        // Rows are line height plus 4 pixels from y 270, so this hits the middle of the third row;
        // with a 12-pixel font that is 270 + 32 + 8 = 310.
        Emulator.tap(300, 270 + 2 * row + row / 2);
        assertEquals("two", field.getText());
    }
}
