import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** With no game server at its address the client still starts, shows its screens and chats locally. */
public class NoServerTest {
    @Test
    public void startsAndShowsEveryScreen() throws Exception {
        // Binding port 0 and closing it gives a port where nothing listens, so every connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Set before the client starts.
        System.setProperty("Game-Server", "socket://localhost:" + closed.getLocalPort());
        Emulator.start();
        assertEquals(56, Emulator.openChat().levelId);
        Emulator.tap(300, 255);
        ((TextField) Emulator.form().get(0)).setString("anyone?");
        Emulator.command("#1443");
        // The loop keeps running after a send with no server.
        assertTrue(GameLoopCanvas.runState >= 0);
        assertEquals("anyone?", Utils.recentInputs[0]);
        assertEquals(56, Utils.topLevel().levelId);
        int[] levels = {10, 56, 5, 12, 14}; // every button of the start screen's menu opens its screen
        for (int i = 0; i < levels.length; i++) {
            Emulator.toStartScreen();
            Emulator.frames(3);
            // Buttons sit 100 pixels apart from x 115: 115, 215, 315, 415, 515.
            Emulator.tap(115 + 100 * i, 294);
            Emulator.frames(3);
            assertEquals(levels[i], Utils.topLevel().levelId);
        }
        // Closes level 14 to get back to the start screen and its bag button.
        Utils.closeLevel(Utils.topLevel().stackId);
        Emulator.frames(3);
        Emulator.tap(415, 294);
        Emulator.key(-6); // and the skill screen from the bag
        Emulator.frames(3);
        assertEquals(20, Utils.topLevel().levelId);
    }
}
