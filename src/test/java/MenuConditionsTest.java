import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Popup menu rows whose condition is judged on the list of the screen the menu was opened from. */
public class MenuConditionsTest {

    @BeforeClass
    public static void start() throws Exception {
        ChatServer.start("me", 12, true);
    }

    @Before
    public void toStartScreen() throws Exception {
        Emulator.toStartScreen();
    }

    /** A menu whose one row has this condition, opened from the top level's widget id. */
    static screenState menu(int id, int condition) {
        // The popup's source is the level on top now, so the row's condition is judged on that
        // screen's list widget.
        GameLevel popup = new GameLevel();
        popup.sourceLevelId = Utils.topLevel().stackId;
        popup.sourceParam = id;
        // Row fields start at index 5; the fill leaves every other row at -1, so only row 0
        // exists.
        short[] record = new short[53];
        Arrays.fill(record, 5, 53, (short) -1); // rows without text
        record[5] = 110;
        record[6] = (short) condition;
        return new screenState(record, popup);
    }

    @Test
    public void rowsOnTheCurrentItemOrRowAreHiddenWhenThereIsNone() throws Exception {
        Emulator.frames(3);
        Emulator.tap(415, 294); // the bag, empty until the server sends one
        assertEquals(12, Utils.topLevel().levelId);
        assertNull(((ListView) Utils.topLevel().findEntityById(9)).getCurrentItem());
        // A null bound means the row's condition failed and the row is hidden.
        assertNull(menu(9, 12).getBounds(0)); // 12: gear not put on
        Utils.closeLevel(Utils.topLevel().stackId);
        assertEquals(56, Emulator.openChat().levelId); // its log has no line yet
        assertNull(((ItemListView) Utils.topLevel().findEntityById(2)).getCurrentData());
        assertNull(menu(2, 63).getBounds(0)); // 63: the row's player is no contact
    }
}
