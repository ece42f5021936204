package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** ComposeScreen (id 3): the board from an option and a text, its topics and the replies at a topic. */
public class BoardTest {

    /** A registered phone on the board screen's root form (home row 3, then menu row 40). */
    private static Phone rootForm() throws Exception {
        Phone phone = Phone.registered();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("Display2", "state"));
        return phone;
    }

    /** Fire on the first option with no text: the board loads and its first entry's topics open (mode 5). */
    private static Phone topics() throws Exception {
        Phone phone = rootForm();
        phone.press(Phone.FIRE);
        assertEquals(1, phone.get("Display2", "state"));
        assertEquals(5, phone.get("MessageList", "mode"));
        return phone;
    }

    private static Vector<?> shown(Phone phone) throws Exception {
        return (Vector<?>) phone.get("MessageList", "items");
    }

    private static short[] field(Phone phone, int row, String name) throws Exception {
        return (short[]) phone.field(shown(phone).elementAt(row), name);
    }

    /** What a text field of the screen holds. */
    private static short[] content(Phone phone, String field) throws Exception {
        Object input = phone.get("ComposeScreen", field);
        return (short[]) input.getClass().getMethod("getContent").invoke(input);
    }

    @Test
    public void optionAndTextGiveTheBoard() throws Exception {
        Phone phone = rootForm();
        phone.press(Phone.RIGHT);            // second option
        phone.press(Phone.DOWN);             // text field
        phone.keys("23");
        short[] text = content(phone, "slider");
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);             // op 7

        Object board = phone.get("ComposeScreen", "mainPanel");
        Object[] entries = (Object[]) phone.field(board, "objects");
        short[][] labels = (short[][]) phone.field(board, "cells");
        short[][] rows = {text, phone.codes("East board"), phone.codes("West board")};
        assertEquals(rows.length, entries.length);
        for (int i = 0; i < rows.length; i++) {
            assertArrayEquals(rows[i], (short[]) entries[i]);
            assertArrayEquals((short[]) phone.call("BitmapFont", "joinCodes", (Object) new short[][]{rows[i], phone.row(202)}), labels[i]);
        }
        assertEquals(0, phone.get("Display2", "state"));   // not the first option: no topics opened yet
    }

    /** Types the text, sends it (row 49), checks the notice row, then reloads the list (row 24). */
    private static short[] sendAndReload(Phone phone, String keys, int notice, int reload) throws Exception {
        phone.keys(keys);
        short[] text = content(phone, "footer");
        assertNotNull(text);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        assertArrayEquals(phone.row(notice), (short[]) phone.get("Display3", "messageText"));
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(reload);
        return text;
    }

    @Test
    public void postedTopicComesFirst() throws Exception {
        Phone phone = topics();
        assertEquals(2, shown(phone).size());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);             // row 34: new topic
        assertEquals(3, phone.get("Display2", "state"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        short[] text = sendAndReload(phone, "44", 111, 1);   // op 6, then reload op 5

        assertEquals(3, shown(phone).size());
        short[] title = field(phone, 0, "title");
        short[] date = phone.codes((String) phone.call("Display2", "getDateText"));
        assertArrayEquals(date, java.util.Arrays.copyOfRange(title, title.length - date.length, title.length));
        phone.press(Phone.FIRE);             // op 8: the topic in full
        assertArrayEquals(text, field(phone, 0, "body"));
        assertEquals(0, ((Vector<?>) phone.get("MessageList", "draftItems")).size());
    }

    @Test
    public void replyFromTheRepliesGoesToThatTopic() throws Exception {
        Phone phone = topics();
        phone.press(Phone.DOWN);             // the second topic, which has no replies
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);             // row 33: its replies, op 10
        assertEquals(6, phone.get("MessageList", "mode"));
        assertEquals(0, shown(phone).size());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);             // row 48: reply
        short[] text = sendAndReload(phone, "444", 112, 13);  // op 12, then reload op 10

        assertEquals(1, shown(phone).size());
        phone.press(Phone.FIRE);             // op 11: the reply in full
        assertArrayEquals(text, field(phone, 0, "body"));
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);        // back to the topics, on the same topic
        assertEquals(5, phone.get("MessageList", "mode"));
        assertEquals(1, phone.get("MessageList", "cursor"));
    }

    @Test
    public void keptDraftReopensFromTheDrafts() throws Exception {
        Phone phone = topics();
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);             // new topic
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.keys("44");
        short[] text = content(phone, "footer");
        assertNotNull(text);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);             // row 35: keep without sending
        assertNull(phone.get("Display3", "messageText"));
        phone.press(Phone.LEFT_SOFT);        // back to the topics
        assertEquals(1, phone.get("Display2", "state"));
        phone.press(Phone.LEFT_SOFT);        // root form
        phone.press(Phone.LEFT_SOFT);        // board menu
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);             // row 59: drafts (mode 11)
        assertEquals(11, phone.get("MessageList", "mode"));
        assertEquals(1, shown(phone).size());
        phone.press(Phone.FIRE);             // reopen it
        assertEquals(8, phone.get("Display2", "state"));
        assertArrayEquals(text, content(phone, "footer"));
    }
}
