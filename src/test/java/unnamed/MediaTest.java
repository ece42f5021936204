package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import sound.SoundDevice;

/**
 * Audio goes through the host's sound device, whose recorded calls the tests read and clear.
 */
public class MediaTest {

    /** A registered phone in the media catalogue (the fourth row of the home screen). */
    private static Phone catalogue() throws Exception {
        Phone p = Phone.registered();
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        // This waits for state 1 with no request running before the catalogue is read.
        press(p, Phone.FIRE, 1);
        return p;
    }

    private static List<?> items(Phone p) throws Exception {
        return (Vector<?>) p.get("MessageList", "items");
    }

    private static Object current(Phone p, String field) throws Exception {
        return p.field(p.call("Navigator", "getCurrent"), field);
    }

    /** Waits until the host's player has last asked its line for this, the n-th time. */
    private static void waitForAudio(Phone p, final String call, final int n) throws Exception {
        // The call must be the most recent one recorded and must have occurred exactly n times, so
        // an earlier start cannot satisfy a wait for the second one.
        p.waitFor(call + " " + n, () -> SoundDevice.calls.lastIndexOf(call) == SoundDevice.calls.size() - 1 && Collections.frequency(SoundDevice.calls, call) == n);
    }

    /** Presses the key, then waits until the screen has reached the state. */
    private static void press(Phone p, int key, int state) throws Exception {
        p.press(key);
        // Both conditions are needed, because the state can change before the request that fills
        // the list has finished.
        p.waitFor("state " + state, () -> p.get("Display2", "state").equals(state) && !p.flag("ServerRequest", "busy"));
        Thread.sleep(100);                   // a paint loads the list
    }

    @Test
    public void playsAnItemPausesAndMovesToTheNext() throws Exception {
        Phone p = catalogue();
        assertEquals(3, items(p).size());
        press(p, Phone.FIRE, 2);             // Tones: its media items
        assertEquals("tone1", current(p, "code"));
        p.press(Phone.RIGHT_SOFT);           // the play prompt
        // Calls from earlier tests are cleared so that the counts in the waits start from zero.
        SoundDevice.calls.clear();
        // Only the log lines after this point are compared at the end.
        int sent = Phone.server().log().size();
        p.press(Phone.FIRE);                 // Play: op 47 resolves the URL, the player opens it
        String media = "http://127.0.0.1:" + Phone.server().getPort() + "/media/";
        waitForAudio(p, "start", 1);
        assertEquals(media + "tone1", p.get("PlaybackController", "mediaUri"));
        assertEquals(3, p.get("Display2", "state"));

        // The host's player reports only the end of media; a phone's reports its start too.
        Object player = p.get("PlaybackController", "player");
        // The listener is driven by hand so that the button can be checked as a phone's player
        // would report it.
        p.loader.loadClass("javax.microedition.media.PlayerListener").getMethod("playerUpdate",
                p.loader.loadClass("javax.microedition.media.Player"), String.class, Object.class)
                .invoke(p.get("MediaPlayerScreen", "instance"), player, "started", null);
        assertEquals(1, ((short[]) p.get("MediaPlayerScreen", "buttonIndices"))[1]);
        p.press(Phone.FIRE);                 // pause
        waitForAudio(p, "stop", 1);
        assertEquals(0, ((short[]) p.get("MediaPlayerScreen", "buttonIndices"))[1]);
        p.press(Phone.FIRE);                 // play again: the host's player closed itself on stopping
        waitForAudio(p, "start", 2);

        // Two steps right move from pause to the next-item button.
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);                 // next: resolved and opened in turn
        waitForAudio(p, "start", 3);
        assertEquals(media + "tone2", p.get("PlaybackController", "mediaUri"));
        assertEquals("tone2", current(p, "code"));
        List<String> log = Phone.server().log();
        log = log.subList(sent, log.size());
        // Heartbeats can arrive at any moment, so they are dropped before the log is compared.
        log.removeIf(s -> s.startsWith("alert"));
        // Tone1 is fetched twice because the replay reopens the media, yet op 47 is not sent again
        // for it.
        assertEquals(Arrays.asList("op 47 ok", "media tone1", "media tone1", "op 47 ok", "media tone2"), log);
    }

    @Test
    public void anItemTheServerRefusesShowsRow253() throws Exception {
        Phone p = catalogue();
        // The third row of the catalogue is Locked.
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 2);             // Locked
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.FIRE);                 // Play: op 47 gives no URL
        p.waitFor("message", () -> p.get("Display3", "messageText") != null);
        assertArrayEquals(p.row(253), (short[]) p.get("Display3", "messageText"));
        // A refused item must not leave a URI behind for the player.
        assertNull(p.get("PlaybackController", "mediaUri"));
    }

    @Test
    public void aGroupedEntryOpensItsSubListAndTheChosenSetsItems() throws Exception {
        Phone p = catalogue();
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 4);             // Sets: op 16 with the entry's data
        // The Sets list has two entries.
        assertEquals(2, items(p).size());
        p.press(Phone.DOWN);
        p.press(Phone.RIGHT_SOFT);
        press(p, Phone.FIRE, 2);             // Second set: op 46 with its id
        assertEquals(1, items(p).size());
        assertEquals("tone4", current(p, "code"));

        press(p, Phone.LEFT_SOFT, 4);
        press(p, Phone.LEFT_SOFT, 1);
        p.press(Phone.UP);
        press(p, Phone.FIRE, 2);             // Tones: its own items
        press(p, Phone.LEFT_SOFT, 1);
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 4);             // Sets again: a new sub-list, so a new op 46 too
        p.press(Phone.DOWN);
        p.press(Phone.RIGHT_SOFT);
        press(p, Phone.FIRE, 2);
        assertEquals(1, items(p).size());
        assertEquals("tone4", current(p, "code"));
    }

    /** Sets and the portal's categories both load into list mode 8, yet each shows its own rows. */
    @Test
    public void setsAndThePortalsCategoriesEachShowTheirOwnRows() throws Exception {
        Phone p = catalogue();
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 4);             // Sets
        assertEquals(2, items(p).size());
        press(p, Phone.LEFT_SOFT, 1);
        p.press(Phone.LEFT_SOFT);            // home, on the media row
        p.press(Phone.UP);
        p.press(Phone.UP);
        p.press(Phone.FIRE);                 // the portal
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 1);             // its categories, fetched again on the next paint
        // The list fills on a later paint, so its size is polled rather than read once.
        p.waitFor("the four categories", () -> items(p).size() == 4);
        // Leaving the categories goes through state 100 before the next key.
        press(p, Phone.LEFT_SOFT, 100);
        p.press(Phone.LEFT_SOFT);            // home, on the portal's row
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 1);
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 4);             // Sets again
        // Sets still shows its own two rows after the portal's four were loaded into the same list
        // mode.
        assertEquals(2, items(p).size());
    }
}
