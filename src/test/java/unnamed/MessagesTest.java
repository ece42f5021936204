package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import mtserver.MtServer;

/** The messaging feature (GameScreen, id 5): the full form, the folder, reply and reply to all. */
public class MessagesTest {

    /** Opens GameScreen (first home row) and chooses menu row n of its twelve. */
    private static void menuRow(Phone p, int n) throws Exception {
        if (p.screen() == 5) {
            p.press(Phone.FIRE);
        }
        // The loop is capped at 12 presses, the menu's row count, so a row that is never found
        // cannot loop forever; each press steps toward n.
        for (int i, k = 0; k < 12 && (i = (Integer) p.field(p.call("ItemList", "getFocused"), "index")) != n; k++) {
            p.press(i < n ? Phone.DOWN : Phone.UP);
        }
        p.press(Phone.FIRE);
    }

    /** Types letters with multitap: each group is one letter's presses; a repeated key waits out the tap delay. */
    private static void type(Phone p, String... letters) throws Exception {
        // With no previous letter, the first group never waits.
        String last = "";
        for (String letter : letters) {
            // A letter on the same key as the one before must wait out the tap delay, or its
            // presses would cycle the previous letter instead.
            if (last.length() > 0 && last.charAt(0) == letter.charAt(0)) {
                Thread.sleep(1100);
            }
            p.keys(letter);
            last = letter;
        }
        // The final wait commits the last letter before the caller moves on.
        Thread.sleep(1100);
    }

    private static String text(Phone p, String box) throws Exception {
        Object input = p.get("GameScreen", box);
        return (String) p.call("BitmapFont", "decodeText", input.getClass().getMethod("getContent").invoke(input));
    }

    /** Opens the soft menu of the current state and chooses its row n. */
    private static void softMenu(Phone p, int n) throws Exception {
        p.press(Phone.RIGHT_SOFT);
        // Row 0 is the first row of the soft menu, so n presses of DOWN select row n.
        for (int i = 0; i < n; i++) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
    }

    /** The folder row of the server's list (newest first, as the client pages it). */
    private static void folderAt(Phone p, int row) throws Exception {
        menuRow(p, 3);
        for (int i = 0; i < row; i++) {
            p.press(Phone.DOWN);
        }
    }

    private static int indexOf(List<MtServer.Item> list, String subject) {
        for (int i = 0; i < list.size(); i++) {
            // Titles are compared as encoded glyph codes, which is how the server stores them.
            if (Arrays.equals(MtServer.encode(subject), list.get(i).title)) {
                return i;
            }
        }
        return -1;
    }

    private static long beats(MtServer server) {
        // Heartbeats are recognised by the client id stored in Phone.registered.
        return server.log().stream().filter(line -> line.startsWith("alert test-client")).count();
    }

    @Test
    public void messageToOneselfIsSentAnnouncedReadAndDeleted() throws Exception {
        Phone p = Phone.registered();
        MtServer server = Phone.server();
        long beats = beats(server);
        // The test waits for a heartbeat first, so the later wait sees only the one that follows
        // the send.
        p.waitFor("the first heartbeat", () -> beats(server) > beats);
        int before = server.messages().size();
        menuRow(p, 4);
        type(p, "6", "33");                 // To: me
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        type(p, "44", "2", "8");            // Subject: hat (keys 2 and 8 type, not move)
        p.press(Phone.DOWN);
        type(p, "999", "666");              // body: Yo
        softMenu(p, 0);                     // send (op 2)

        assertArrayEquals(p.row(173), (short[]) p.get("Display3", "messageText"));
        // A sent message leaves no saved draft behind.
        assertEquals(0, ((Vector<?>) p.get("MessageList", "textItems")).size());
        // The server adds new messages at index 0, so the one just sent is there.
        MtServer.Item sent = server.messages().get(0);
        assertEquals(before + 1, server.messages().size());
        assertArrayEquals(p.codes("me"), sent.description);
        assertArrayEquals(p.codes("hat"), sent.title);
        assertTrue(sent.pending);
        long sentBeats = beats(server);
        p.call("ServerRequest", "start", null, null, false);  // the next heartbeat announces the folder
        p.waitFor("the next heartbeat", () -> beats(server) > sentBeats);
        // This gives the client time to handle the heartbeat's answer before its update keys are
        // read.
        Thread.sleep(200);
        // An empty name with zeros is the key under which this test expects the folder's
        // announcement.
        Object key = p.call("MessageList", "hashKey", "", 0, 0);
        assertTrue(((java.util.Hashtable<?, ?>) p.get("MessageList", "updateKeys")).containsKey(key));

        p.press(Phone.FIRE);                // closes the message box
        folderAt(p, 0);
        Object row = ((Vector<?>) p.get("MessageList", "items")).elementAt(0);
        assertArrayEquals(p.codes("hat"), (short[]) p.field(row, "title"));
        assertTrue((Boolean) p.field(row, "pending"));
        p.press(Phone.FIRE);                // reads it in the overlay (op 3 brings the body)
        assertTrue((Boolean) p.get("Navigator", "overlayActive"));
        assertArrayEquals(p.codes("Yo"), (short[]) p.field(((Vector<?>) p.get("MessageList", "items")).elementAt(0), "body"));
        // Reading the body clears the pending mark on the server.
        assertFalse(server.messages().get(0).pending);
        p.press(Phone.LEFT_SOFT);

        softMenu(p, 3);                     // delete (op 19)
        assertEquals(before, server.messages().size());
        assertEquals(-1, indexOf(server.messages(), "hat"));
        // After the delete, the folder is back to its seed size on both sides.
        assertEquals(before, ((Vector<?>) p.get("MessageList", "items")).size());
    }

    @Test
    public void readThatGetsNoReplyLeavesTheNextListWhole() throws Exception {
        Phone p = Phone.registered();
        folderAt(p, 0);
        // The URL is a public static field, set in the phone's own class loader.
        Field url = p.loader.loadClass("unnamed.ServerRequest").getField("operationUrl");
        String real = (String) url.get(null);
        // This listens on loopback with a backlog of 1; each connection is read and then closed
        // without an answer.
        try (ServerSocket dead = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {                   // the host's HTTP client tries a POST twice
                        try (Socket s = dead.accept()) {
                            s.getInputStream().read(new byte[4096]);
                        }
                    }
                } catch (IOException e) {
                }
            }).start();
            url.set(null, "http://127.0.0.1:" + dead.getLocalPort() + "/op");
            // The read must happen while the dead socket is still open.
            p.press(Phone.FIRE);            // read: op 3 is taken and closed unanswered
        }
        // The real URL is restored before any later request is made.
        url.set(null, real);
        assertArrayEquals(p.row(205), (short[]) p.get("Display3", "messageText"));
        p.press(Phone.FIRE);                // closes the message box
        p.press(Phone.LEFT_SOFT);
        menuRow(p, 0);                      // posts (op 14)

        Vector<?> posts = (Vector<?>) p.get("MessageList", "items");
        // The failed read leaves the next list complete, with both posts.
        assertEquals(2, posts.size());
        assertArrayEquals(p.codes("Harbour walk"), (short[]) p.field(posts.elementAt(0), "title"));
    }

    /** A message that reaches the server's own folder, newest first. */
    @SuppressWarnings("unchecked")
    private static void arrive(MtServer server, String subject) throws Exception {
        // The server's own constructor for messages is private, so it is reached by reflection.
        Method make = MtServer.class.getDeclaredMethod("newMessage", short[].class, short[].class, short[].class, short[].class, short[].class);
        Field folder = MtServer.class.getDeclaredField("messages");
        make.setAccessible(true);
        folder.setAccessible(true);
        // The server's monitor is held while its folder is changed.
        synchronized (server) {
            ((List<Object>) folder.get(server)).add(0, make.invoke(server, MtServer.encode("Fern"), MtServer.encode("me"), null, MtServer.encode(subject), null));
        }
    }

    /** A registered phone on a stand-in of its own, whose folder holds n messages more than the seed's. */
    private static Phone withMessages(MtServer server, int n) throws Exception {
        // A home folder and JAD of its own point this phone at this test's server rather than the
        // shared one.
        File home = Files.createTempDirectory("phone").toFile();
        Phone.jad(home, server.getPort());
        // The messages are added before the start, so the first folder fetch already counts them.
        for (int i = 1; i <= n; i++) {
            arrive(server, "x" + i);
        }
        return Phone.registered(home);
    }

    @Test
    public void deleteAfterPagingAGrownFolderRemovesTheShownMessage() throws Exception {
        MtServer server = MtServer.start(0);
        // Sixty added to the seed's two give 62.
        Phone p = withMessages(server, 60);
        folderAt(p, 0);                     // rows 1 to 25 of 62
        arrive(server, "new");              // the folder grows while it is open
        // Twenty-five presses from row 1 reach row 26, on a page fetched after the folder grew to
        // 63.
        for (int i = 0; i < 25; i++) {
            p.press(Phone.DOWN);            // past row 25: the next page
        }
        short[] shown = (short[]) p.field(p.call("Navigator", "getCurrent"), "title");
        softMenu(p, 3);                     // delete (op 19)

        assertEquals(-1, indexOf(server.messages(), (String) p.call("BitmapFont", "decodeText", shown)));
        // The count is 63 minus the one deleted, so exactly one message went.
        assertEquals(62, server.messages().size());
        // This server is the test's own, so the test stops it.
        server.stop();
    }

    @Test
    public void lastMessageStaysReachableAfterADelete() throws Exception {
        MtServer server = MtServer.start(0);
        // Twenty-four added to the seed's two give 26.
        Phone p = withMessages(server, 24);
        folderAt(p, 0);                     // rows 1 to 25 of 26
        softMenu(p, 3);                     // delete (op 19): 24 rows of 25 loaded
        // Twenty-four presses from row 1 reach row 25, the last of the 25 left. Only 24 rows are
        // loaded, so this row needs a fetch.
        for (int i = 0; i < 24; i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(25, p.call("Navigator", "getAbsoluteIndex"));
        // The seed message that ends up last in the folder must still be reachable.
        assertArrayEquals(p.codes("Weekly notes"), (short[]) p.field(p.call("Navigator", "getCurrent"), "title"));
        server.stop();
    }

    @Test
    public void replyLoadsTheBodyFirstAndAddressesTheSender() throws Exception {
        Phone p = Phone.registered();
        // The client shows the folder in the server's order, newest first, so the server's index
        // is also the row.
        folderAt(p, indexOf(Phone.server().messages(), "Welcome"));
        // The body is not loaded until it is needed.
        assertNull(p.field(p.call("Navigator", "getCurrent"), "body"));
        softMenu(p, 0);                     // reply: op 3 first, then the form
        p.idle();

        assertEquals(1, p.get("Display2", "state"));
        assertEquals("Alder", text(p, "titleBox"));
        // The subject line is text row 171 followed by the original subject.
        assertEquals(p.call("BitmapFont", "decodeText", p.row(171)) + "Welcome", text(p, "infoBox"));
        assertTrue(text(p, "bottomBox").endsWith("This folder keeps the messages sent to you."));
    }

    @Test
    public void replyToAllDropsOwnAddress() throws Exception {
        Phone p = Phone.registered();        // the login (op 1) brings the own address "me"
        folderAt(p, indexOf(Phone.server().messages(), "Weekly notes"));
        softMenu(p, 1);                     // reply to all
        p.idle();

        // "me" is left out of the addressees.
        assertEquals("Birch;Dune", text(p, "titleBox"));
        assertEquals("Cedar", text(p, "statusBox"));
    }

    @Test
    public void savedCommentReplyStaysOutOfTheNextMessage() throws Exception {
        Phone p = Phone.registered();
        menuRow(p, 7);                      // comments
        softMenu(p, 1);                     // reply to the comment
        type(p, "2");
        softMenu(p, 1);                     // save only
        // Two presses of the left soft key go back out to the menu.
        p.press(Phone.LEFT_SOFT);
        p.press(Phone.LEFT_SOFT);
        menuRow(p, 4);                      // full form
        type(p, "6", "33");
        softMenu(p, 1);                     // save only

        Vector<?> replies = (Vector<?>) p.get("MessageList", "replyItems");
        Vector<?> texts = (Vector<?>) p.get("MessageList", "textItems");
        assertEquals(1, replies.size());
        // The comment reply saved earlier keeps no address, so the "me" typed later did not leak
        // into it.
        assertNull(p.field(replies.elementAt(0), "description"));
        assertEquals(1, texts.size());
        assertArrayEquals(p.codes("me"), (short[]) p.field(texts.elementAt(0), "description"));
    }
}
