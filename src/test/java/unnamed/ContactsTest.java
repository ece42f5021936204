package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import mtserver.MtServer;

/**
 * The contacts screen (Account, feature 6, last row of the home screen) with ContactImporter's
 * lists, form and menus, against the stand-in server's address book (Alder Lane, Birch Road).
 */
public class ContactsTest {

    /** A registered phone on the contacts screen, its address book loaded. */
    private static Phone openContacts() throws Exception {
        Phone phone = Phone.registered();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.idle();
        return phone;
    }

    /** Fire on the selected field opens the phone's own text box; the user types and presses Ok. */
    private static void type(final Phone phone, String text) throws Exception {
        phone.press(Phone.FIRE);
        Object box = phone.get("TextInput", "editor");
        box.getClass().getMethod("setString", String.class).invoke(box, text);
        Class<?> command = phone.loader.loadClass("javax.microedition.lcdui.Command");
        Object ok = command.getConstructor(String.class, int.class, int.class).newInstance("Ok", 4, 1);
        final Object field = phone.call("TextInput", "getCurrent");
        final Method action = field.getClass().getMethod("commandAction", command, phone.loader.loadClass("javax.microedition.lcdui.Displayable"));
        final Object[] args = { ok, box };
        // The phone calls the text box's listener on its event thread, the one that paints.
        Class<?> display = phone.loader.loadClass("javax.microedition.lcdui.Display");
        Object midlet = phone.get("com.privebex.mtclient.core.Midlet", "instance");
        Object d = display.getMethod("getDisplay", phone.loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        display.getMethod("callSerially", Runnable.class).invoke(d, new Runnable() {
            public void run() {
                try {
                    action.invoke(field, args);
                    args[0] = null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        phone.waitFor("the text", new Phone.Check() { public boolean ok() { return args[0] == null; } });
        phone.idle();
    }

    /** Moves from the search field down the contact list to the contact with this name. */
    private static void select(Phone phone, String name) throws Exception {
        phone.press(Phone.DOWN);
        for (int i = 0; i < 8 && !Arrays.equals(phone.codes(name), selected(phone)); i++) {
            phone.press(Phone.DOWN);
        }
        assertArrayEquals(phone.codes(name), selected(phone));
    }

    private static short[] selected(Phone phone) throws Exception {
        Object list = phone.field(phone.call("ContactImporter", "getInstance"), "listMenu");
        return ((short[][]) phone.field(list, "cells"))[(Integer) phone.field(list, "index")];
    }

    private static MtServer.Contact contact(String name) throws Exception {
        for (MtServer.Contact c : Phone.server().contacts()) {
            if (Arrays.equals(c.name, MtServer.encode(name))) {
                return c;
            }
        }
        return null;
    }

    /** Lines of the server's log (shared by every phone of this test run) that start so. */
    private static int count(String line) throws Exception {
        int n = 0;
        for (String l : Phone.server().log()) {
            n += l.startsWith(line) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void addedContactIsInTheBookUntilDeleted() throws Exception {
        Phone phone = openContacts();
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(114);
        type(phone, "Elm Row");
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        type(phone, "5550501");
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(116);
        phone.idle();

        MtServer.Contact added = Phone.server().contacts().get(0);
        assertArrayEquals(MtServer.encode("Elm Row"), added.name);
        assertArrayEquals(MtServer.encode("5550501"), added.groups[1][2].a);
        Object list = phone.field(phone.call("ContactImporter", "getInstance"), "listMenu");
        assertEquals(Phone.server().contacts().size(), phone.field(list, "itemCount"));
        assertArrayEquals(phone.codes("Elm Row"), ((short[][]) phone.field(list, "cells"))[0]);
        assertEquals(0, phone.get("Display2", "state"));

        select(phone, "Elm Row");
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(118);
        phone.idle();
        assertNull(contact("Elm Row"));
        assertEquals(Phone.server().contacts().size(), phone.field(list, "itemCount"));
    }

    @Test
    public void editSendsOnlyTheChangedField() throws Exception {
        MtServer.Contact before = contact("Alder Lane");
        int adds = count("op 42");
        int edits = count("op 144 ok");
        Phone phone = openContacts();
        select(phone, "Alder Lane");
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(115);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        type(phone, "5550199");
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);            // the soft menu opens on its one shown entry, save
        phone.idle();

        assertEquals(adds, count("op 42"));
        assertEquals(edits + 1, count("op 144 ok"));
        Object list = phone.field(phone.call("ContactImporter", "getInstance"), "listMenu");
        assertEquals(Phone.server().contacts().size(), phone.field(list, "itemCount"));

        MtServer.Contact after = contact("Alder Lane");
        assertArrayEquals(MtServer.encode("5550199"), after.groups[1][1].a);
        assertArrayEquals(before.groups[1][1].id, after.groups[1][1].id);
        assertEquals(before.groups[1][1].size, after.groups[1][1].size);
        assertArrayEquals(before.groups[1][0].a, after.groups[1][0].a);
        assertArrayEquals(before.groups[1][0].id, after.groups[1][0].id);
        assertArrayEquals(before.noteStyle, after.noteStyle);
        assertArrayEquals(before.groups[0][0].a, after.groups[0][0].a);
    }

    @Test
    public void numberIsSentOnlyAfterConsent() throws Exception {
        int consents = count("op -100");
        int sends = count("op 51");
        Phone phone = openContacts();
        assertNull(phone.get("SaveManager", "savedFlags"));
        select(phone, "Alder Lane");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.choose(104);
        phone.choose(112);
        assertNotNull(phone.get("Display3", "messageText"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(consents, count("op -100"));
        assertEquals(sends, count("op 51"));

        phone.press(Phone.FIRE);
        phone.choose(104);
        phone.choose(112);
        phone.press(Phone.RIGHT_SOFT);
        phone.idle();
        List<short[]> sent = Phone.server().sent();
        assertArrayEquals(MtServer.encode("5550101"), sent.get(sent.size() - 1));
        assertNotNull(phone.get("SaveManager", "savedFlags"));

        phone.press(Phone.FIRE);
        phone.choose(104);
        phone.choose(112);
        assertNull(phone.get("Display3", "messageText"));
        assertEquals(consents + 1, count("op -100"));
        assertEquals(sends + 2, count("op 51 consent ok"));
    }

    @Test
    public void dialAsksTheHostForTheNumber() throws Exception {
        Phone phone = openContacts();
        final Vector<String> host = new Vector<String>();
        Class<?> listener = phone.loader.loadClass("org.microemu.app.ui.MessageListener");
        Object proxy = Proxy.newProxyInstance(phone.loader, new Class<?>[] { listener }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                host.add(String.valueOf(args[2]));
                return null;
            }
        });
        phone.loader.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
        select(phone, "Alder Lane");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.choose(105);
        phone.choose(113);
        type(phone, "00");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the host", new Phone.Check() { public boolean ok() { return !host.isEmpty(); } });

        assertTrue(host.get(0), host.get(0).endsWith(" tel:005550101"));
        assertTrue(phone.flag("Account", "dialSucceeded"));
        assertTrue(phone.flag("KeyInput", "inputEnabled"));
        assertFalse(phone.flag("com.privebex.mtclient.core.Midlet", "paused"));
    }

    @Test
    public void writingToAnImportedContactSendsTheFormAndReturnsToContacts() throws Exception {
        Phone phone = openContacts();
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(119);
        phone.choose(3);                   // imported (op 43)
        phone.press(Phone.UP);
        select(phone, "Cedar Hill");
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);            // its e-mail field
        phone.press(Phone.FIRE);
        phone.choose(103);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        type(phone, "hi");
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(6);
        phone.idle();

        MtServer.Item sent = Phone.server().messages().get(0);
        assertArrayEquals(MtServer.encode("cedar@example.test"), sent.description);
        assertArrayEquals(MtServer.encode("hi"), sent.title);
        assertArrayEquals(phone.row(173), (short[]) phone.get("Display3", "messageText"));
        assertSame(phone.call("Account", "getInstance"), phone.call("Display2", "current"));
        assertEquals(0, phone.get("Display2", "state"));
        assertFalse(phone.flag("Account", "active"));
        int imports = count("op 43 ok");
        phone.press(Phone.FIRE);            // closes the message; the imported list is loaded again
        assertEquals(imports + 1, count("op 43 ok"));
        // a second form starts empty but for the address
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.choose(103);
        Object subject = phone.get("GameScreen", "infoBox");
        assertNull(subject.getClass().getMethod("getContent").invoke(subject));
    }

    @Test
    public void trailingRowAsksItsChoiceAndKeepsAnswering() throws Exception {
        int sends = count("op 51");
        Phone phone = openContacts();
        select(phone, "Alder Lane");
        phone.press(Phone.FIRE);
        phone.choose(107);
        phone.choose(104);
        Object menu = phone.field(phone.call("ContactImporter", "getInstance"), "choiceMenu");
        assertSame(menu, phone.call("ItemList", "getFocused"));
        assertFalse(((boolean[]) phone.field(menu, "shown"))[1]);
        phone.choose(111);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.get("Display2", "state"));
        assertEquals(sends, count("op 51"));
    }
}
