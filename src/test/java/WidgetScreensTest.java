import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The widget screens (levels 10, 11, 13 and 16, popups 2-3) reached from the start screen's button #11. */
public class WidgetScreensTest {
    static Utils screen;
    static ChatServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ChatServer.start("me", 12, true);
        screen = Emulator.start();
        Emulator.frames(3);
    }

    /** Every test starts on level 11, reached from the start screen through level 10. */
    @Before
    public void toLevel11() throws Exception {
        // Every test begins at the start screen, whatever the one before left open.
        Emulator.toStartScreen();
        Emulator.frames(3); // the start screen is laid out again first
        Emulator.tap(115, 294); // its #11
        assertEquals(10, Utils.topLevel().levelId);
        // Fire on level 10 opens level 11.
        Emulator.key(-5);
        assertEquals(11, Utils.topLevel().levelId);
    }


    static Widget w(int id) {
        // Looks up the id on the level now on top, so it follows every screen change.
        return Utils.topLevel().findEntityById(id);
    }

    /** Whether the top level's command id has run since the last look (flag 256), which is cleared. */
    static boolean ran(int id) {
        Widget c = w(id);
        boolean sent = c.hasFlag(256);
        // Cleared on read, so each call sees only runs since the one before.
        c.removeFlag(256);
        return sent;
    }

    @Test
    public void level10FireRunsTheSoftKeyOnlyWhileText2HasNoOptions() throws Exception {
        Emulator.key(-7); // level 11's right soft key closes it
        assertEquals(10, Utils.topLevel().levelId);
        ((TextWidget) w(2)).setTextWithHint("#101", "#a;#b");
        // While the hint holds options, fire stays on level 10.
        Emulator.key(-5);
        assertEquals(10, Utils.topLevel().levelId);
        ((TextWidget) w(2)).setTextWithHint("#101", null);
        // With no options, fire runs the soft key and opens level 11.
        Emulator.key(-5);
        assertEquals(11, Utils.topLevel().levelId);
    }

    @Test
    public void buttons() throws Exception {
        assertTrue(ran(30)); // focus on button 6 ran its rightWidget once
        Emulator.frames(3);
        // Only once: frames after the focus change run nothing more.
        assertFalse(ran(30));
        // A paint gives 640-wide pixel rows, indexed y * 640 + x.
        int[] focused = Emulator.paint(w(6));
        Emulator.key(-4);
        assertTrue(ran(32));
        assertNotEquals(focused[105 * 640 + 130], Emulator.paint(w(6))[105 * 640 + 130]); // the box looks different
        Emulator.betweenFrames();
        screen.pointerPressed(130, 105); // a touch moves the focus back: rightWidget once while held
        Emulator.frames(2);
        assertTrue(ran(30));
        Emulator.frames(2);
        Emulator.betweenFrames();
        screen.pointerReleased(130, 105);
        Emulator.frames(2);
        // Holding and releasing runs nothing more.
        assertFalse(ran(30));
        Emulator.tap(130, 105); // a tap on the focused button runs its centerWidget: the menu
        assertEquals(2, Utils.topLevel().levelId);
        assertEquals(1, Utils.topLevel().mode);
        // The right soft key closes the menu.
        Emulator.key(-7);
        Emulator.key(-5); // so does fire
        assertEquals(2, Utils.topLevel().levelId);
        Emulator.key(-7);

        ButtonWidget b = (ButtonWidget) w(7);
        int[] box = Emulator.paint(b);
        b.setLabel("#x");
        // A new label changes the box's pixels.
        assertFalse(Arrays.equals(box, Emulator.paint(b)));
        Image icon = Image.createImage(8, 8);
        Graphics g = icon.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 8, 8);
        b.setIcon(icon);
        // (240, 70) lies inside the icon.
        assertEquals(0xFF0000, Emulator.paint(b)[70 * 640 + 240] & 0xFFFFFF);

        ButtonWidget player = (ButtonWidget) Utils.findScreen(0, Utils.START_LEVEL).findEntityById(Utils.PLAYER_BUTTON);
        int[] me = Emulator.paint(player);
        int feet = (player.posY + player.height - player.height / 5 - 10) * 640; // a row through the player's sprite
        assertNotEquals("the sprite, not the box", me[feet + player.posX + 10], me[feet + player.posX + player.width / 2]);
        server.player("you", 12, true); // the player's character again, under its new name
        // A new name repaints the player's button differently.
        assertFalse(Arrays.equals(me, Emulator.paint(player)));
    }

    static void toLevel13() throws Exception {
        Emulator.tap(145, 214);
        Emulator.frames(3); // the hidden pages' widgets give up the focus
        assertEquals(13, Utils.topLevel().levelId);
    }

    @Test
    public void tabs() throws Exception {
        toLevel13();
        assertEquals(13, Utils.topLevel().levelId);
        CarouselMenu tabs = (CarouselMenu) w(30);
        Emulator.key(-1); // from the first row of the list up to the tabs
        assertSame(tabs, Utils.topLevel().focusEntity);
        Emulator.key(-4);
        assertEquals(1, tabs.getSelectedIndex());
        // Flag 4096 marks the widgets of a hidden page.
        assertFalse(w(32).hasFlag(4096));
        assertTrue(w(31).hasFlag(4096));
        assertTrue(w(40).hasFlag(4096)); // the hidden page's list too
        Emulator.key(-4);
        Emulator.key(-4); // wraps
        assertEquals(0, tabs.getSelectedIndex());
        tabs.disableItem(1);
        // From tab 1 the next enabled tab is 3, index 2.
        Emulator.key(-4); // skips the disabled tab
        assertEquals(2, tabs.getSelectedIndex());
        tabs.enableItem(1);
        Emulator.tap(320, 25); // a tap on the middle tab
        // Tab 2 is back, so its page's radio list is shown.
        assertEquals(1, tabs.getSelectedIndex());
        assertFalse(w(42).hasFlag(4096));
    }

    @Test
    public void listsAndSpinner() throws Exception {
        toLevel13();
        Bounded check = (Bounded) w(40), multi = (Bounded) w(41);
        assertSame(check, Utils.topLevel().focusEntity);
        // Clears any earlier run of 50 before fire.
        ran(50);
        Emulator.key(-5); // fire selects the focused row
        assertEquals(1, check.getValidSelection());
        assertTrue(ran(50)); // the selection change ran firstLink
        Emulator.key(-2);
        Emulator.key(-5); // selects only this one
        // The selection is a bit mask with row i (from 0) as 1 << i; this list keeps one row.
        assertEquals(2, check.getValidSelection());
        Emulator.key(-5); // and clears it again
        assertEquals(0, check.getValidSelection());
        for (int i = 0; i < 6; i++) {
            // Six steps down take the focus past the visible rows.
            Emulator.key(-2);
        }
        assertTrue(check.scrollOffset < 0); // scrolled with the focus
        Emulator.betweenFrames();
        screen.pointerPressed(150, 100);
        Emulator.frames(2);
        screen.pointerDragged(150, 160);
        Emulator.betweenFrames();
        screen.pointerReleased(150, 160);
        Emulator.frames(2);
        // A 60-pixel drag down goes past the top and stops at 0.
        assertEquals(0, check.scrollOffset); // dragged back to the top, and it stays there

        Emulator.key(-4); // to the multi-select list
        assertSame(multi, Utils.topLevel().focusEntity);
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        // Rows 1 and 2 both selected: 1 + 2 = 3.
        assertEquals(3, multi.getValidSelection());
        Emulator.key(-5);
        // Row 2 cleared again leaves 1.
        assertEquals(1, multi.getValidSelection());

        Emulator.key(-1);
        Emulator.key(-1); // to the tabs, then the second page
        Emulator.key(-4);
        Emulator.key(-2);
        Bounded radio = (Bounded) w(42), spinner = (Bounded) w(43);
        assertSame(radio, Utils.topLevel().focusEntity);
        Emulator.key(-2);
        assertEquals(2, radio.getValidSelection()); // the choice follows the focus
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-2);
        assertSame(spinner, Utils.topLevel().focusEntity);
        Emulator.key(-4);
        assertEquals(1, spinner.getFocus());
        Emulator.key(-3);
        Emulator.key(-3);
        // From 1, left twice: 0, then 3.
        assertEquals(3, spinner.getFocus()); // wraps
        Emulator.tap(spinner.posX + 150, spinner.posY + 15); // right half
        // A tap on the right half steps forward: 3 wraps to 0.
        assertEquals(0, spinner.getFocus());
        Emulator.tap(spinner.posX + 20, spinner.posY + 15); // left half
        // The left half steps back: 0 wraps to 3.
        assertEquals(3, spinner.getFocus());
        // Entry 3 as a bit: 1 << 3 = 8.
        assertEquals(8, spinner.getValidSelection());
    }

    @Test
    public void popupMenu() throws Exception {
        Emulator.key(-6); // the left soft key opens the menu
        // The menu widget of the popup level.
        screenState menu = (screenState) Utils.topLevel().counterItem;
        assertNull(menu.getBounds(1)); // row 2's condition fails: not shown
        int[] row2 = menu.getBounds(2); // so row 3 comes second
        // Row 3 sits one row height, its own, below row 1, with no space left for row 2.
        assertEquals(menu.getBounds(0)[1] + row2[3], row2[1]);
        Emulator.key(-2);
        Emulator.key(-5); // row 3: popup 3 beside the menu, at the row
        assertEquals(3, Utils.topLevel().levelId);
        screenState side = (screenState) Utils.topLevel().counterItem;
        // The side popup's left edge is the menu's right edge, its top is row 3's top.
        assertEquals(menu.posX + menu.getContentWidth(), side.posX);
        assertEquals(row2[1], side.posY);
        Emulator.key(-3); // the key towards the first menu closes this one
        assertEquals(2, Utils.topLevel().levelId);
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-5); // up twice wraps to row 5 (flag 32): every menu closes
        assertEquals(11, Utils.topLevel().levelId);

        Emulator.key(-6);
        int[] row4 = ((screenState) Utils.topLevel().counterItem).getBounds(3);
        Emulator.tap(row4[0] + 20, row4[1] + 5); // flag 2: a menu opens
        assertTrue(Utils.menuOpen);
        assertEquals(3, Utils.topLevel().levelId);
        Emulator.key(-7); // the right soft key closes it
        assertEquals(2, Utils.topLevel().levelId);
        Emulator.key(49); // digit 1: row 1, level 16, and the menu closes (flag 4)
        assertEquals(16, Utils.topLevel().levelId);
        // Start screen, level 10, level 11 and level 16.
        assertEquals(4, Utils.levelStackSize);
    }

    @Test
    public void textOptionsAndMarquee() throws Exception {
        // The tap opens level 16.
        Emulator.tap(495, 214);
        assertEquals(16, Utils.topLevel().levelId);
        TextWidget text = (TextWidget) w(3);
        int[] option = text.getBounds(1);
        // The text's layout and offset are private, so they are read by reflection.
        Field cell = TextWidget.class.getDeclaredField("textLayout");
        cell.setAccessible(true);
        Emulator.key(-4);
        assertEquals(1, ((ItemCell) cell.get(text)).selected); // the next option is the chosen one,
        boolean dark = false; // drawn in the font's frame 0 (the others in frame 4)
        for (int i = 0; i < 3 && !dark; i++) { // (a paint of the game's loop may change the frame meanwhile)
            int[] rgb = Emulator.paint(text);
            for (int y = option[1]; y < option[1] + option[3]; y++) {
                for (int x = option[0]; x < option[0] + option[2]; x++) {
                    dark |= (rgb[y * 640 + x] & 0xFFFFFF) == 0x202020;
                }
            }
        }
        assertTrue(dark);

        TextWidget marquee = (TextWidget) w(4);
        Field offset = TextWidget.class.getDeclaredField("textOffsetX");
        offset.setAccessible(true);
        int last = offset.getInt(marquee);
        for (int i = 0; i < 4; i++) {
            marquee.paint(Image.createImage(640, 360).getGraphics()); // each paint moves it
            // The offset only falls.
            assertTrue(offset.getInt(marquee) < last); // one way
            last = offset.getInt(marquee);
        }
        Utils.topLevel().setFocusById(4); // focused, the loop updates it as well as painting it
        last = offset.getInt(marquee);
        Emulator.frames(16);
        // 16 frames move it by more than 16.
        assertTrue(offset.getInt(marquee) < last - 16);
    }

    @Test
    public void rules() throws Exception {
        // Text 8 follows the focused button.
        assertEquals("#168", ((TextWidget) w(8)).getText()); // button 6 focused
        Emulator.key(-4);
        assertEquals("#173", ((TextWidget) w(8)).getText());
        Emulator.key(35); // '#' runs the menu's command
        assertEquals(2, Utils.topLevel().levelId);
        Emulator.key(-7);

        toLevel13();
        CarouselMenu tabs = (CarouselMenu) w(30);
        Emulator.key(-5); // checks row 1 of the checklist: tab 3 disabled
        Emulator.key(-1);
        Emulator.key(-3); // from tab 1 left wraps past tab 3 to tab 2
        assertEquals(1, tabs.getSelectedIndex());
        assertEquals("#207", ((TextWidget) w(2)).getText()); // tab 2 chosen
        // Flag 8 hides a widget.
        assertFalse(w(46).hasFlag(8)); // the spinner's page is up: button 46 shown
        Emulator.key(-2);
        Emulator.key(-2); // radio row 2 chosen: the left soft key now opens the menu
        Emulator.key(-6);
        // The menu is level 2.
        assertEquals(2, Utils.topLevel().levelId);
        Emulator.key(-7);
        Emulator.key(-1);
        Emulator.key(-1); // back to the tabs, tab 1
        Emulator.key(-3);
        // Back on tab 1 the button is hidden again.
        assertTrue(w(46).hasFlag(8));
        assertEquals("#915", ((TextWidget) w(2)).getText());
        Emulator.key(-2);
        Emulator.key(-4); // the multi-select list: row 2 shows text 45
        Emulator.key(-2);
        assertTrue(w(45).hasFlag(8));
        // Fire changes the row's selection, and text 45 shows.
        Emulator.key(-5);
        assertFalse(w(45).hasFlag(8));
    }

    @Test
    public void tabsWithoutPagesAndWithEveryTabDisabled() throws Exception {
        short[] record = new short[38]; // level 13's tabs, linked to no pages
        short[] head = {8, 99, 20, 10, 1, 3, 0, 0, 0, 0, 600, 30, 3, 1, 0, 1, 121, 0, 122, 0};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = head.length; i < 36; i += 2) {
            record[i] = -1;
        }
        record[37] = -1;
        Emulator.betweenFrames();
        // Built between frames.
        CarouselMenu tabs = new CarouselMenu(record, Utils.topLevel());
        tabs.setSelectedIndex(1);
        assertEquals(1, tabs.getSelectedIndex());
        tabs.disableItem(0);
        tabs.disableItem(1); // no tab left: the selection stays
        // With no tab enabled, disabling leaves the selection on 1.
        assertEquals(1, tabs.getSelectedIndex());
        tabs.enableItem(0);
    }

    @Test
    public void aClearedTextHasNoOptions() throws Exception {
        ItemCell cell = new ItemCell("#161", "#a;#b");
        cell.clear();
        // Cleared, then given a text with no hint: no options.
        cell.setText("#164");
        Emulator.betweenFrames();
        screen.pointerReleased(10, 10);
        // A release where no option is returns false.
        assertFalse(cell.navigate(0, 0, 0, null, 3, 4, 0)); // a release on no option
        Emulator.frames(2);
    }
}
