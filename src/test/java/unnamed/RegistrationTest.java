package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** First-run registration through installer screens 13 to 16 with the keypad (op 999). */
public class RegistrationTest {

    @Test
    public void registersFromTheKeypadAndTheNextStartGoesHome() throws Exception {
        File home = Phone.home();
        Phone phone = Phone.start(home);
        phone.press(Phone.RIGHT_SOFT); // the first radio choice is checked
        assertEquals(14, phone.screen());
        phone.press(Phone.RIGHT); // Carrier Two
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.screen());
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT); // Country Two, code 44
        fill(phone, "5551234", "23" + "11111" + "4" + "1" + "3" + "55"); // ad@g.dk
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.screen());
        // the summary cuts the country to half the field width, its ellipsis included
        Object country = ((Object[]) phone.field(phone.get("Installer", "submitButtons"), "children"))[1];
        assertEquals("Countr...", phone.call("BitmapFont", "decodeText", phone.field(country, "content")));
        phone.press(Phone.RIGHT_SOFT);

        String id = (String) phone.get("Installer", "clientId");
        Map<String, String> sent = registration(id);
        assertEquals("Carrier Two", sent.get("mt-carrier"));
        assertEquals("44", sent.get("mt-country-code"));
        assertEquals("5551234", sent.get("mt-phone-number"));
        assertEquals("ad@g.dk", sent.get("mt-email-address"));
        assertEquals(5, phone.screen());
        assertArrayEquals(phone.row(292), shown(phone));
        phone.press(Phone.RIGHT_SOFT); // closes the message
        phone.press(Phone.RIGHT_SOFT); // the exit screen ends the program

        Phone again = Phone.start(home);
        assertEquals(5, again.screen());
        assertEquals(id, again.get("Installer", "clientId"));
        again.waitFor("heartbeat", () -> beats(id) == 1); // answered with sendFull
        again.call("ServerRequest", "start", null, null, false); // one more, with the full form
        again.waitFor("full heartbeat", () -> beats(id) == 2);
    }

    @Test
    public void fixedCarrierSkipsTheCarrierScreenAndTheFixedCountryIsPreset() throws Exception {
        Phone phone = Phone.start(Phone.home("MTInstall-carrier: Fixed Net", "MTInstall-country: b (44)"));
        phone.press(Phone.DOWN); // the radio bar
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, phone.screen());
        assertArrayEquals(phone.row(290), shown(phone));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.screen());
        fill(phone, "5551234", "2" + "11111" + "4"); // a@g
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        Map<String, String> sent = registration((String) phone.get("Installer", "clientId"));
        assertEquals("Fixed Net", sent.get("mt-carrier"));
        assertEquals("44", sent.get("mt-country-code")); // Country Two, named by its first field
    }

    @Test
    public void eMailWithoutAtOrAnEmptyCodeKeepsTheForm() throws Exception {
        Phone phone = details();
        fill(phone, "5551234", "234");
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.screen());
        assertArrayEquals(phone.row(306), shown(phone));
        phone.press(Phone.RIGHT_SOFT);

        phone.keys("11111" + "4");
        assertEquals("adg@g", text(phone, "emailField"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP); // the country list
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT); // the last entry clears the code for typing
        assertNull(text(phone, "countryCodeField"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.screen());
        assertArrayEquals(phone.row(306), shown(phone));
    }

    @Test
    public void serverRefusalShowsItsText() throws Exception {
        Phone phone = details();
        fill(phone, "12", "2" + "11111" + "4"); // a two-digit phone number
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.screen());
        assertEquals("The phone number must be 3 to 40 digits.", phone.call("BitmapFont", "decodeText", (Object) shown(phone)));
        assertFalse(phone.flag("Installer", "clientIdSet"));
        assertNull(phone.get("Installer", "clientId"));
    }

    @Test
    public void multitapTypesAWordAndANumber() throws Exception {
        Phone phone = details();
        phone.press(Phone.UP); // the e-mail field, lower case
        phone.press('0'); // mode key: Abc1
        assertEquals("Abc1", phone.call("TextInput", "getModeLabel"));
        phone.keys("44"); // G, H
        Thread.sleep(1100); // the letter is committed, the next one is small
        phone.keys("444*99966688");
        assertEquals("Hi you", text(phone, "emailField"));
        phone.loader.loadClass("unnamed.Settings").getField("deleteKey").set(null, -8); // as a config.ini line deletekey=-8 would
        phone.press(-8);
        assertEquals("Hi yo", text(phone, "emailField"));

        phone.press(Phone.UP); // the numeric phone field
        hold(phone, '0', 1700); // the long press turns the '0' into '+'
        phone.keys("4412");
        assertEquals("+4412", text(phone, "phoneField"));
    }

    /** A first-run phone on screen 15 with the first carrier, its focus on the explanatory text. */
    private static Phone details() throws Exception {
        Phone phone = Phone.start(Phone.home());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.screen());
        return phone;
    }

    /** From the country list on screen 15: down past the code to the phone, then the e-mail. */
    private static void fill(Phone phone, String phoneKeys, String emailKeys) throws Exception {
        while (!phone.get("Installer", "phoneField").equals(phone.get("Widget", "active"))) {
            phone.press(Phone.DOWN);
        }
        phone.keys(phoneKeys);
        phone.press(Phone.DOWN);
        phone.keys(emailKeys);
    }

    /** What the message box shows (Display3's private messageText). */
    private static short[] shown(Phone phone) throws Exception {
        return (short[]) phone.get("Display3", "messageText");
    }

    private static String text(Phone phone, String field) throws Exception {
        Object input = phone.get("Installer", field);
        short[] content = (short[]) input.getClass().getMethod("getContent").invoke(input);
        return content == null ? null : (String) phone.call("BitmapFont", "decodeText", (Object) content);
    }

    private static Map<String, String> registration(String id) throws Exception {
        for (Map<String, String> r : Phone.server().registrations()) {
            if (r.get("mt-jad-mtclient-id").equals(id)) {
                return r;
            }
        }
        throw new AssertionError("no registration " + id);
    }

    private static long beats(String id) throws Exception {
        return Phone.server().log().stream().filter(line -> line.startsWith("alert " + id)).count();
    }

    /** Holds a key down for ms, as a long press. */
    private static void hold(Phone phone, int code, long ms) throws Exception {
        Object canvas = phone.get("com.privebex.mtclient.core.Midlet", "canvas");
        Class<?> c = canvas.getClass().getClassLoader().loadClass("unnamed.GameCanvas");
        c.getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(ms);
        c.getMethod("keyReleased", int.class).invoke(canvas, code);
        phone.idle();
    }
}
