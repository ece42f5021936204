package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Each test starts its own registered phone but shares the one server of the JVM, so server-side
 * counts are compared before and after rather than as absolute numbers.
 */
public class MainMenuTest {

    /** Presses the keys in order. */
    private static void keys(Phone p, int... codes) throws Exception {
        for (int code : codes) {
            p.press(code);
        }
    }

    /** The shown list's row at this index (relative to the loaded window). */
    private static Object row(Phone p, int index) throws Exception {
        // The index counts within the rows currently loaded, so after a page fetch it no longer
        // matches the absolute position.
        return ((Vector<?>) p.get("MessageList", "items")).elementAt(index);
    }

    /**
     * This index is 1-based: the first row is 1, and 11 presses of DOWN from it give 12.
     */
    private static int absolute(Phone p) throws Exception {
        return (Integer) p.call("Navigator", "getAbsoluteIndex");
    }

    /**
     * The server log holds every request made in this JVM, so callers take a count before an
     * action and compare against it afterwards.
     */
    private static int count(String line) throws Exception {
        int n = 0;
        for (String l : Phone.server().log()) {
            if (l.startsWith(line)) n++;
        }
        return n;
    }

    private static short[] text(Phone p, String list) throws Exception {
        Object box = p.get("Navigator", list);
        // The box's class comes from the phone's own class loader, so its method is reached by
        // reflection rather than by a cast.
        return (short[]) box.getClass().getMethod("getContent").invoke(box);
    }

    /** An entry typed into an item's thread shows at its top once the thread is reloaded; deleting it takes it off the server's list. */
    @Test
    public void entryIsAddedAtTheTopAndDeleted() throws Exception {
        Phone p = Phone.registered();
        // MainMenu, its categories, the first category's items, the first item's entries
        keys(p, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(2, p.get("Display2", "state"));
        assertEquals((short) 2, p.get("MessageList", "total"));
        // write: 4 4 types an H
        int added = count("op 34 ok");
        keys(p, Phone.RIGHT_SOFT, Phone.FIRE);
        p.keys("44");
        // This waits out the multitap delay so that the H is committed before the send.
        Thread.sleep(1100);
        keys(p, Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(added + 1, count("op 34 ok"));
        assertArrayEquals(p.row(158), (short[]) p.get("Display3", "messageText"));
        // close the message, reload the thread
        keys(p, Phone.FIRE, Phone.RIGHT_SOFT);
        // This picks the menu entry whose value is 22, which reloads the thread.
        p.choose(22);
        // The new entry raises the total from 2 to 3 and is shown in row 0, the top.
        assertEquals((short) 3, p.get("MessageList", "total"));
        assertArrayEquals(p.codes("H"), (short[]) p.field(row(p, 0), "body"));
        // delete it
        p.press(Phone.RIGHT_SOFT);
        p.choose(23);
        // The delete answers with text row 159 and drops the total back to 2 straight away.
        assertArrayEquals(p.row(159), (short[]) p.get("Display3", "messageText"));
        assertEquals((short) 2, p.get("MessageList", "total"));
        keys(p, Phone.FIRE, Phone.RIGHT_SOFT);
        p.choose(22);
        // The reload confirms the server no longer lists the entry, and the seed entry is back at
        // the top.
        assertEquals((short) 2, p.get("MessageList", "total"));
        assertArrayEquals(p.codes("Calm and clear."), (short[]) p.field(row(p, 0), "body"));
    }

    /** Moving past the last loaded row fetches the next page and merges it; moving above the first fetches the previous one. */
    @Test
    public void pagesThroughAListLongerThanOnePage() throws Exception {
        Phone p = Phone.registered();
        // MainMenu, categories, the third category (14 items, pages of 12)
        keys(p, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals((short) 14, p.get("MessageList", "total"));
        // Only one page of 12 rows is loaded out of the 14.
        assertEquals(12, ((Vector<?>) p.get("MessageList", "items")).size());
        int requests = count("op 31 ok");
        // Eleven presses from row 1 reach row 12, the last loaded row, so no fetch is made yet.
        for (int i = 0; i < 11; i++) p.press(Phone.DOWN);
        assertEquals(12, absolute(p));
        assertEquals(requests, count("op 31 ok"));
        // This press crosses the window edge, so exactly one op 31 follows.
        p.press(Phone.DOWN);
        assertEquals(requests + 1, count("op 31 ok"));
        assertEquals(13, absolute(p));
        assertArrayEquals(p.codes("Town view 13"), (short[]) p.field(p.call("Navigator", "getCurrent"), "title"));
        // Rows 13 and 14 came with the same page, so the request count stays the same.
        keys(p, Phone.DOWN, Phone.DOWN);
        assertEquals(14, absolute(p));
        assertFalse((Boolean) p.call("MessageList", "canMoveNext"));
        assertEquals(requests + 1, count("op 31 ok"));
        // Twelve presses up from row 14 reach row 2 (14 - 12). That row is outside the rows now
        // held, so a second op 31 is made.
        for (int i = 0; i < 12; i++) p.press(Phone.UP);
        assertEquals(requests + 2, count("op 31 ok"));
        assertEquals(2, absolute(p));
        assertArrayEquals(p.codes("Town view 2"), (short[]) p.field(p.call("Navigator", "getCurrent"), "title"));
    }

    /** A category the server sends without a picture or title is read with the rest of the page, and drawn within its row. */
    @Test
    public void rowWithoutPictureIsListed() throws Exception {
        Phone p = Phone.registered();
        // MainMenu, categories: the fourth and last has a caption only
        keys(p, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // All four categories arrive in one page, including the one with a caption only.
        assertEquals(4, ((Vector<?>) p.get("MessageList", "items")).size());
        // Three presses from row 1 reach row 4, the last.
        keys(p, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, absolute(p));
        Object row = p.call("Navigator", "getCurrent");
        assertNull(p.field(row, "image"));
        Class<?> image = p.loader.loadClass("javax.microedition.lcdui.Image");
        Object frame = image.getMethod("createImage", int.class, int.class).invoke(null, 176, 220);
        Object g = image.getMethod("getGraphics").invoke(frame);
        // The full screen is rendered with the picture-less row focused; the test only needs this
        // call not to throw.
        p.call("Display3", "render", g);
        // the row alone on a white frame: its lowest drawn pixel lies within its height
        frame = image.getMethod("createImage", int.class, int.class).invoke(null, 176, 220);
        g = image.getMethod("getGraphics").invoke(frame);
        row.getClass().getMethod("paint", p.loader.loadClass("javax.microedition.lcdui.Graphics"), int.class, int.class).invoke(row, g, 0, 0);
        int[] rgb = new int[176 * 220];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class).invoke(frame, rgb, 0, 176, 0, 0, 176, 220);
        int lowest = -1;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off. Pixels are scanned top to bottom, so lowest ends at
            // the greatest row (i / 176) that holds ink.
            if ((rgb[i] & 0xffffff) != 0xffffff) lowest = i / 176;
        }
        assertTrue(lowest > 0);
        assertTrue(lowest < (Integer) row.getClass().getMethod("getPreferredHeight").invoke(row));
    }

    /** Fire on a row opens its overlay: '0' moves between the panes, the left soft key closes it, and the menu's expand row opens it again. */
    @Test
    public void rowOverlaySwitchesPanesAndCloses() throws Exception {
        Phone p = Phone.registered();
        // MainMenu, folder 1, fire on its first row
        keys(p, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(p.flag("Navigator", "overlayActive"));
        assertArrayEquals(p.codes("Elm"), text(p, "bottomList"));
        assertArrayEquals(p.row(14), (short[]) p.get("Navigator", "hintText"));
        // The character '0' is passed as its key code, 48.
        p.press('0');
        assertArrayEquals(p.row(2), (short[]) p.get("Navigator", "hintText"));
        // After the switch, text input goes to the top pane.
        assertSame(p.get("Navigator", "topList"), p.call("TextInput", "getCurrent"));
        p.press(Phone.LEFT_SOFT);
        assertFalse(p.flag("Navigator", "overlayActive"));
        assertEquals(0, p.get("Display2", "state"));
        // The overlay opens again from the soft menu without FIRE on the row.
        keys(p, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertTrue(p.flag("Navigator", "overlayActive"));
    }
}
