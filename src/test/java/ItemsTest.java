/*
 * Drives the item screen, level 12, and the skill screen, level 20, on data sent by one fake
 * ChatServer shared by the whole class. Before each test, the static slots, cooldowns and timers
 * are cleared and a fresh MSG_ITEMS packet is sent. Then the start screen's button is tapped, so
 * every test starts from the same bag, equipment and skill bar. Tests press keys and tap cells,
 * then check the messages the client sends back via server.expect, the lines added to chat channel
 * 3, and painted pixels.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The item screens (level 12 from the start screen's "#14", the skill screen 20) on the server's data. */
public class ItemsTest {
    /**
     * Started once for the class; every test reads the client's outgoing messages from it.
     */
    static ChatServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ChatServer.start("me", 12, true);
        server.playerStats();
    }

    /** Every test starts on level 12 with the bag, equipment and skill bar fresh from the server. */
    @Before
    public void toLevel12() throws Exception {
        // The tap at (415, 294) below only hits the right button on the start screen.
        Emulator.toStartScreen();
        // Slots, cooldowns and timers are static and would carry over from the previous test.
        Arrays.fill(Actor.slots, null);
        Attack.resetCooldowns();
        Attack.resetTimers();
        TextItem.resetCooldowns();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The header's last byte matches the number of entries that follow: 9 here, that is two
        // stacks, four gear entries and three skills.
        d.write(new byte[] {24, 8, 9});
        // Two six-byte stack entries: bag place 0, uid 0x2001, count 3; then bag place 1, uid
        // 0x2005, count 1.
        d.write(new byte[] {0, 0, 0x20, 0x01, 3, 0, 0, 1, 0x20, 0x05, 1, 0}); // potions, bread
        gear(d, 0, 2, 0x3001, 1); // sword: cell 0
        gear(d, 0, 3, 0x3002, 1); // helm: level 20 needed
        gear(d, 0, 4, 0x3005, 3); // ring of level 3
        gear(d, 1, 0, 0x3006, 1); // dagger in cell 0
        skill(d, 0, 0x4001);
        skill(d, 1, 0x4002); // needs a target
        skill(d, 2, 0x4004); // costs 80 energy
        server.send(Utils.MSG_ITEMS, b.toByteArray());
        Emulator.frames(3);
        // Fails here if the start screen's button did not open level 12.
        Emulator.tap(415, 294);
        assertEquals(12, Utils.topLevel().levelId);
    }

    /**
     * A 17-byte entry: where (0 for the bag, 1 for equipment, as used here), place, the uid
     * big-endian, a zero byte, then the item's level; the remaining bytes are the same for every
     * item.
     */
    static void gear(DataOutputStream d, int where, int place, int uid, int level) throws Exception {
        d.write(new byte[] {(byte) where, (byte) place, (byte) (uid >> 8), (byte) uid, 0, (byte) level, 0, 4, 0, 0, 90, 1, 1, 1, 1, 0, 0});
    }

    /**
     * A 16-byte skill-bar entry, where 2, with its place and big-endian uid; the rest is fixed.
     */
    static void skill(DataOutputStream d, int place, int uid) throws Exception {
        d.write(new byte[] {2, (byte) place, (byte) (uid >> 8), (byte) uid, 0, 0, 0, 0x0F, (byte) 0xA0, 0, 1, 0, 0, 0, 0, 0});
    }


    /**
     * Looks up a widget of the screen on top by its id.
     */
    static Widget w(int id) {
        return Utils.topLevel().findEntityById(id);
    }

    @Test
    public void theGridShowsTheBagMovesByKeysAndTapsAndGivesDetailsAfterASecond() throws Exception {
        ListView bag = (ListView) w(9);
        assertSame(Utils.bag.items, bag.getItems());
        int[] three = Emulator.paint(bag);
        // Cell 0's icon is at (62, 82) and cell 5's place is at x 282, so cells lie 44 px apart:
        // (282 - 62) / 5.
        assertEquals(0x9C9C9C, three[82 * 640 + 62] & 0xFFFFFF); // the icon in cell 0
        assertNotEquals(0x9C9C9C, three[82 * 640 + 282] & 0xFFFFFF); // cell 5 is empty
        ((Attack) Utils.bag.items[0]).power = 1;
        int[] one = Emulator.paint(bag);
        boolean same = true;
        for (int y = 70; y < 94; y++) {
            for (int x = 50; x < 74; x++) {
                same &= three[y * 640 + x] == one[y * 640 + x];
            }
        }
        assertFalse(same); // the count drawn in it
        Emulator.key(-4);
        assertEquals(1, bag.getCursor());
        // Down from cell 1 reaches cell 9, so a row holds 8 cells.
        Emulator.key(-2);
        assertEquals(9, bag.getCursor());
        Emulator.tap(62, 82);
        assertEquals(0, bag.getCursor());
        Image image = Image.createImage(640, 360);
        bag.paintTooltip(image.getGraphics());
        int[] none = new int[640 * 360], shown = new int[640 * 360];
        image.getRGB(none, 0, 640, 0, 0, 640, 360);
        // Details only show after the cursor has stayed a second, so the two tooltip paints must
        // differ.
        Thread.sleep(1000);
        Emulator.frames(2);
        bag.paintTooltip(image.getGraphics());
        image.getRGB(shown, 0, 640, 0, 0, 640, 360);
        assertFalse(Arrays.equals(none, shown));
        Field text = ListView.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("#2001\n#2001d\n#1417: 25#1761", text.get(bag)); // name, description, price
    }

    @Test
    public void aStackUsedLosesOneAndCoolsDownIsRefusedMeanwhileAndLeavesTheGridAtZero() throws Exception {
        Emulator.key(-4);
        // One step right reaches the bread in place 1; its count of 1 runs out, so the cell
        // empties and MSG_ATTACK carries place 1.
        Emulator.key(-5); // the bread, the last of its stack
        assertNull(Utils.bag.items[1]);
        assertEquals(1, server.expect(Utils.MSG_ATTACK).readUnsignedShort()); // its place
        Attack potion = (Attack) Utils.bag.items[0];
        int before = Emulator.paint(w(9))[82 * 640 + 62];
        Emulator.key(-3);
        Emulator.key(-5);
        assertEquals(0, server.expect(Utils.MSG_ATTACK).readUnsignedShort());
        // The potion's count goes from 3 to 2 and it starts cooling down.
        assertEquals(2, potion.power);
        assertFalse(potion.isReady());
        assertNotEquals(before, Emulator.paint(w(9))[82 * 640 + 62]); // the cooldown overlay
        Emulator.key(-5);
        assertEquals("#1611", Emulator.lastLine(3)); // 11: cooling down
        // The refused use leaves the count at 2.
        assertEquals(2, potion.power);
    }

    @Test
    public void gearThePlayerMeetsGoesToItsCellAndTheOneThereToItsPlaceElseItsMessage() throws Exception {
        Actor sword = Utils.bag.items[2], dagger = Utils.localPlayer.primaryItems[0];
        Emulator.key(-4);
        Emulator.key(-4);
        // Two steps right reach the sword in bag place 2; fire swaps it with the dagger in
        // equipment cell 0.
        Emulator.key(-5);
        assertSame(sword, Utils.localPlayer.primaryItems[0]);
        assertSame(dagger, Utils.bag.items[2]);
        DataInputStream m = server.expect(Utils.MSG_EQUIP);
        // MSG_EQUIP carries the uid, then the bag place (2), then the equipment cell (0).
        assertEquals(0x3001, m.readUnsignedShort());
        assertEquals(2, m.readUnsignedByte());
        assertEquals(0, m.readUnsignedByte());
        Actor helm = Utils.bag.items[3];
        Emulator.key(-4);
        Emulator.key(-5);
        assertEquals("#1635", Emulator.lastLine(3)); // 5: level 20 needed
        // A refused helm stays in its bag place.
        assertSame(helm, Utils.bag.items[3]);
        Actor ring = Utils.bag.items[4];
        Emulator.key(-4);
        Emulator.key(-5);
        assertEquals(0x3005, server.expect(Utils.MSG_EQUIP).readUnsignedShort());
        // Two frames let the equipment list widget 25 catch up before cell 5 is read.
        Emulator.frames(2);
        assertSame(ring, ((ListView) w(25)).getItems()[5]); // equipment cell 5 shows it
    }

    @Test
    public void aSkillUsedStartsItsOwnAndTheSharedCooldownAfterItsRules() throws Exception {
        Emulator.key(-6); // the skill screen
        assertEquals(20, Utils.topLevel().levelId);
        TextItem strike = (TextItem) Utils.skillBar[0];
        assertEquals("#4001d", strike.getDescription()); // the skill bar's details show it
        Emulator.key(-5);
        DataInputStream m = server.expect(Utils.MSG_SKILL);
        assertEquals(0x4001, m.readUnsignedShort());
        // With no target selected, -1 is sent as the target.
        assertEquals(-1, m.readShort()); // no target
        assertFalse(strike.isReady());
        Emulator.key(-4);
        Emulator.key(-4);
        // Two steps right reach the third skill, which the shared cooldown from the first skill
        // refuses.
        Emulator.key(-5);
        assertEquals("#1601", Emulator.lastLine(3)); // 1: the shared cooldown, 1 s
        Thread.sleep(1000);
        // Once the shared second has passed, the energy check refuses it instead.
        Emulator.key(-5);
        assertEquals("#1605", Emulator.lastLine(3)); // 5: 80 energy of 50
        Emulator.key(-3);
        Emulator.key(-5);
        assertEquals("#1618", Emulator.lastLine(3)); // 18: it needs a target
        Emulator.key(-3);
        // Back on the first skill, its own cooldown still runs after the shared one has ended.
        Emulator.key(-5);
        assertEquals("#1601", Emulator.lastLine(3)); // its own cooldown, 4 s
    }

    @Test
    public void aBuffShowsItsIconAndATapItsTooltipWithTheExpiryLineUnderADay() throws Exception {
        // Two buff entries: the first with more than a day left, the second with less.
        server.send(Utils.MSG_BUFFS, new byte[] {2, (byte) 0x80, 1, 0x0A, 0x4C, (byte) 0xB8, 0, (byte) 0x80, 2, 0, 0x6D, (byte) 0xDD, 0});
        Emulator.key(-6);
        TipEntry days = (TipEntry) Utils.buffs.elementAt(0), hours = (TipEntry) Utils.buffs.elementAt(1);
        assertEquals("#8001", days.buildTooltip()); // 2 days left
        // Only a buff with under a day left adds the expiry line.
        assertEquals("#8002\n#1715:!#1707", hours.buildTooltip()); // 2 hours left
        int left = hours.expiry;
        Image image = Image.createImage(640, 360);
        Utils.renderItems(image.getGraphics(), Utils.topLevel());
        int[] icons = new int[640 * 360], tip = new int[640 * 360];
        image.getRGB(icons, 0, 640, 0, 0, 640, 360);
        assertEquals(0x9C9C9C, icons[212 * 640 + 74] & 0xFFFFFF); // the second icon
        // A tap on the second icon at (74, 212) selects buff 1 and draws its tooltip below it.
        Emulator.tap(74, 212);
        assertEquals(1, Utils.shownBuff);
        Utils.renderItems(image.getGraphics(), Utils.topLevel());
        image.getRGB(tip, 0, 640, 0, 0, 640, 360);
        assertNotEquals(icons[240 * 640 + 80], tip[240 * 640 + 80]); // its tooltip below it
        assertTrue(hours.expiry < left); // counting down
    }

    @Test
    public void marksInAMultiMarkGridAndTheListsCommands() throws Exception {
        Emulator.tap(470, 25); // the tab with the marking grid
        boolean bagShown = false;
        // Opening the tab sends MSG_EVENT per group with level 12; the loop reads until group 7
        // and notes whether group 9 came along the way.
        for (int group = 0; group != 7;) {
            DataInputStream e = server.expect(Utils.MSG_EVENT);
            assertEquals(12, e.readShort());
            group = e.readShort();
            bagShown |= group == 9; // the middle commands ran as the lists were laid out
        }
        assertTrue(bagShown);
        ListView grid = (ListView) w(7);
        Emulator.tap(62, 82);
        // The first tap only moves the cursor; the second marks the cell.
        Emulator.tap(62, 82); // a second tap marks
        assertTrue(grid.isSelected(0));
        assertEquals("#764#761#765  #76775#1761", ((TextWidget) w(45)).getText()); // 3 x 25
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-4);
        // Four steps right reach the ring of level 3 in cell 4, which cannot be marked.
        Emulator.key(-5);
        assertEquals("#1379", Emulator.lastLine(3)); // gear of level 3 is not marked
        assertFalse(grid.isSelected(4));
        Emulator.tap(62, 82);
        Emulator.tap(62, 82);
        // A cell that is already marked is unmarked by marking it again.
        assertFalse(grid.isSelected(0)); // marking again unmarks
    }
}
