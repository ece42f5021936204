package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

public class MediaTest {

    /**
     * The sound device that the host's WAV player needs and this machine lacks (found through
     * META-INF/services). It notes what the player asks of its line in a list that every class
     * loader sees.
     */
    public static class Audio extends MixerProvider implements InvocationHandler {
        @SuppressWarnings("unchecked")
        static final List<String> calls = (List<String>) System.getProperties().computeIfAbsent("media.audio",
                k -> Collections.synchronizedList(new ArrayList<String>()));
        private static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") { };
        private LineListener listener;

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] { INFO };
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Mixer.class }, this);
        }

        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("isLineSupported")) return true;
            if (name.equals("getLine")) return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Clip.class }, this);
            if (name.equals("addLineListener")) listener = (LineListener) args[0];
            if (name.equals("open") || name.equals("start") || name.equals("stop")) calls.add(name);
            // a stopped line reports STOP, as a real one does
            if (name.equals("stop") && listener != null) listener.update(new LineEvent((Line) proxy, LineEvent.Type.STOP, 0));
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                    : r == float.class ? (Object) 0f : r == String.class ? name : null;
        }
    }

    /** A registered phone in the media catalogue (the fourth row of the home screen). */
    private static Phone catalogue() throws Exception {
        Phone p = Phone.registered();
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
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
        p.waitFor(call + " " + n, () -> Audio.calls.lastIndexOf(call) == Audio.calls.size() - 1 && Collections.frequency(Audio.calls, call) == n);
    }

    /** Presses the key, then waits until the screen has reached the state. */
    private static void press(Phone p, int key, int state) throws Exception {
        p.press(key);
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
        Audio.calls.clear();
        int sent = Phone.server().log().size();
        p.press(Phone.FIRE);                 // Play: op 47 resolves the URL, the player opens it
        String media = "http://127.0.0.1:" + Phone.server().getPort() + "/media/";
        waitForAudio(p, "start", 1);
        assertEquals(media + "tone1", p.get("PlaybackController", "mediaUri"));
        assertEquals(3, p.get("Display2", "state"));

        // The host's player reports only the end of media; a phone's reports its start too.
        Object player = p.get("PlaybackController", "player");
        p.loader.loadClass("javax.microedition.media.PlayerListener").getMethod("playerUpdate",
                p.loader.loadClass("javax.microedition.media.Player"), String.class, Object.class)
                .invoke(p.get("MediaPlayerScreen", "instance"), player, "started", null);
        assertEquals(1, ((short[]) p.get("MediaPlayerScreen", "buttonIndices"))[1]);
        p.press(Phone.FIRE);                 // pause
        waitForAudio(p, "stop", 1);
        assertEquals(0, ((short[]) p.get("MediaPlayerScreen", "buttonIndices"))[1]);
        p.press(Phone.FIRE);                 // play again: the host's player closed itself on stopping
        waitForAudio(p, "start", 2);

        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);                 // next: resolved and opened in turn
        waitForAudio(p, "start", 3);
        assertEquals(media + "tone2", p.get("PlaybackController", "mediaUri"));
        assertEquals("tone2", current(p, "code"));
        List<String> log = Phone.server().log();
        log = log.subList(sent, log.size());
        log.removeIf(s -> s.startsWith("alert"));
        assertEquals(Arrays.asList("op 47 ok", "media tone1", "media tone1", "op 47 ok", "media tone2"), log);
    }

    @Test
    public void anItemTheServerRefusesShowsItsText() throws Exception {
        Phone p = catalogue();
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 2);             // Locked
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.FIRE);                 // Play: op 47 answers why not
        p.waitFor("message", () -> p.get("Display3", "messageText") != null);
        assertArrayEquals(p.codes("This item is not available."), (short[]) p.get("Display3", "messageText"));
        assertNull(p.get("PlaybackController", "mediaUri"));
    }

    @Test
    public void aGroupedEntryOpensItsSubListAndTheChosenSetsItems() throws Exception {
        Phone p = catalogue();
        p.press(Phone.DOWN);
        press(p, Phone.FIRE, 4);             // Sets: op 16 with the entry's data
        assertEquals(2, items(p).size());
        p.press(Phone.DOWN);
        p.press(Phone.RIGHT_SOFT);
        press(p, Phone.FIRE, 2);             // Second set: op 46 with its id
        assertEquals(1, items(p).size());
        assertEquals("tone4", current(p, "code"));
    }
}
