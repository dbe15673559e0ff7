import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** With no game server at its address the client still starts, shows its screens and chats locally. */
public class NoServerTest {
    @Test
    public void startsAndShowsTheChatScreen() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("Game-Server", "socket://localhost:" + closed.getLocalPort());
        Emulator.start();
        assertEquals(56, Emulator.openChat().levelId);
        Emulator.tap(300, 255);
        ((TextField) Emulator.form().get(0)).setString("anyone?");
        Emulator.command("#1443");
        assertTrue(GameLoopCanvas.runState >= 0);
        assertEquals("anyone?", Utils.recentInputs[0]);
        assertEquals(56, Utils.topLevel().levelId);
    }
}
