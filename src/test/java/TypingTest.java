/*
 * Opens the chat screen once and types into its fields 6, 7 and 8 as a player does, reaching each
 * with a tap at x 75; the tests share that screen, so a field keeps its text from one test to the
 * next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text, password and numeric fields of the chat screen, typed as a player does. */
public class TypingTest {
    static GameLevel chat;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        chat = Emulator.openChat();
    }

    /**
     * Puts text into the form's first item, a TextField, then runs the form command with that id.
     */
    static void type(String text, String command) throws Exception {
        ((TextField) Emulator.form().get(0)).setString(text);
        Emulator.command(command);
    }

    @Test
    public void aTapOpensTheFormOkKeepsItsTextBackLeavesTheField() throws Exception {
        TextInputItem field = (TextInputItem) chat.findEntityById(6);
        Emulator.tap(75, 125);
        // After "#966" the field takes the typed text; after "#965" below it keeps "abc" and drops
        // "xyz".
        type("abc", "#966");
        assertEquals("abc", field.getText());
        Emulator.tap(75, 125);
        type("xyz", "#965");
        assertEquals("abc", field.getText());
    }

    @Test
    public void thePasswordFormMasksWhatIsTyped() throws Exception {
        Emulator.tap(75, 170);
        assertEquals(TextField.PASSWORD, ((TextField) Emulator.form().get(0)).getConstraints() & TextField.PASSWORD);
        type("secret", "#966");
        assertEquals("secret", ((TextInputItem) chat.findEntityById(7)).getText());
    }

    @Test
    public void theNumericFieldTakesDigitKeysAndRefusesWhatItMayNotHold() throws Exception {
        TextInputItem field = (TextInputItem) chat.findEntityById(8);
        Emulator.tap(75, 215); // a tap focuses the field and opens its form; Back keeps the focus there
        // From here on, digits go straight into the focused field by key presses, without the
        // form.
        Emulator.command("#965");
        Emulator.key('1');
        Emulator.key('3');
        Emulator.key('9');
        assertEquals("139", field.getText());
        Emulator.key('9'); // 1399 is over 500
        assertEquals("139", field.getText());
        assertEquals("#1695 500", Emulator.lastLine(3));
        for (int i = 0; i < 3; i++) {
            Emulator.key('*');
        }
        Emulator.key('0');
        assertEquals("", field.getText());
        assertEquals("#1005", Emulator.lastLine(3));
        Emulator.key(-5); // fire opens the form
        type("12a", "#966");
        assertEquals("", field.getText());
        assertEquals("#1421", Emulator.lastLine(3));
    }
}
