package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import mtserver.MtServer;

public class HomeTest {

    @Test
    public void homeOpensAFeatureAndComesBackToIt() throws Exception {
        Phone phone = Phone.registered();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(112, phone.screen());
        assertEquals(phone.call("MainMenu", "getInstance"), phone.call("Display2", "current"));
        assertEquals(100, phone.get("Display2", "state"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(5, phone.screen());
        assertEquals(1, phone.field(phone.get("Display3", "startScreen"), "index"));
    }

    @Test
    public void serverFlagsTurnAFeatureAndAMenuRowOff() throws Exception {
        MtServer server = Phone.server();
        server.setFlag(4, 0, false);
        server.setFlag(4, 1, false);
        server.setFlag(5, 3, false);
        try {
            Phone phone = Phone.registered();
            phone.press(Phone.DOWN);
            // MainMenu's row is skipped
            assertEquals(2, phone.field(phone.get("Display3", "startScreen"), "index"));
            Object panel = phone.field(phone.call("GameScreen", "getInstance"), "panel");
            assertFalse(((boolean[]) phone.field(panel, "shown"))[3]);
        } finally {
            server.setFlag(4, 0, true);
            server.setFlag(4, 1, true);
            server.setFlag(5, 3, true);
        }
    }

    @Test
    public void serverErrorShowsTheServersText() throws Exception {
        Phone phone = Phone.registered();
        // the server no longer knows the session
        phone.call("SaveManager", "setCurrentData", (Object) MtServer.encode("gone"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertArrayEquals(MtServer.encode("Unknown session: log in again."), (short[]) phone.get("Display3", "messageText"));
        assertEquals((byte) 2, phone.get("Display3", "messageType"));
    }

    @Test
    public void unreachableServerShowsTheBuiltInErrorText() throws Exception {
        Phone phone = Phone.registered(Phone.home("MTProxy2-Stub-URL: http://127.0.0.1:9/op"));
        assertArrayEquals(phone.row(205), (short[]) phone.get("Display3", "messageText"));
    }

    @Test
    public void pauseAndResumeKeepTheScreenAndDropHeldKeys() throws Exception {
        Phone phone = Phone.registered();
        phone.press(Phone.FIRE);
        Object canvas = phone.get("com.privebex.mtclient.core.Midlet", "canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Phone.DOWN);
        phone.waitFor("the key held", () -> phone.flag("KeyInput", "downHeld"));
        // as the host minimises and restores the window
        Object midlet = phone.get("com.privebex.mtclient.core.Midlet", "instance");
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertFalse(phone.flag("KeyInput", "downHeld"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Thread.sleep(300);
        assertFalse(phone.flag("com.privebex.mtclient.core.Midlet", "paused"));
        assertEquals(112, phone.screen());
        assertEquals(phone.call("GameScreen", "getInstance"), phone.call("Display2", "current"));
    }

    @Test
    public void stateSavedAtExitIsReadAtTheNextStart() throws Exception {
        File home = Phone.home();
        Phone phone = Phone.registered(home);
        // GameScreen's request list (mode 14) holds two unread rows
        phone.press(Phone.FIRE);
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        short[] token = (short[]) phone.call("SaveManager", "currentData");
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.flag("com.privebex.mtclient.core.Midlet", "running"));
        Thread.sleep(200);
        Phone next = Phone.start(home);
        next.idle();
        assertArrayEquals(token, (short[]) next.call("SaveManager", "currentData"));
        Object panel = next.field(next.call("GameScreen", "getInstance"), "panel");
        assertEquals(2, ((int[]) next.field(panel, "counts"))[6]);
        // the saved picture rows open again as the server sent them
        next.press(Phone.FIRE);
        for (int i = 0; i < 6; i++) {
            next.press(Phone.DOWN);
        }
        next.press(Phone.FIRE);
        // not fetched again: the only op 28 is the first run's
        assertEquals(1, Collections.frequency(Phone.server().log(), "op 28 ok"));
        Object row = next.call("Navigator", "getCurrent");
        assertNotNull(next.field(row, "image"));
        assertNotNull(next.field(row, "key"));
        assertTrue((Boolean) next.field(row, "loaded"));
    }
}
