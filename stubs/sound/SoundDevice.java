/*
 * Stand-in for a sound device, for local runs and tests on a machine that has none: MicroEmulator's
 * player asks Java Sound for a line, and this mixer's lines accept the audio and drop it. It is a
 * Java Sound mixer provider, registered through the META-INF/services file under stubs/.
 * Java Sound asks class-path providers before its own, so this mixer offers a line only when no other
 * mixer of the machine does: a machine with a sound card still plays on its card.
 * It notes what the player asks of its line (open, start, stop) in a list that every class loader sees.
 */
package sound;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SoundDevice extends MixerProvider implements InvocationHandler {
    @SuppressWarnings("unchecked")
    public static final List<String> calls = (List<String>) System.getProperties().computeIfAbsent("media.audio",
            k -> Collections.synchronizedList(new ArrayList<String>()));
    private static final Mixer.Info INFO = new Mixer.Info("stand-in", "stubs", "stand-in sound device", "1") { };
    private LineListener listener;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("not this provider's mixer");
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Mixer.class }, this);
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("isLineSupported")) return !elsewhere((Line.Info) args[0]);
        if (name.equals("getLine")) return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Clip.class }, this);
        if (name.equals("addLineListener")) listener = (LineListener) args[0];
        if (name.equals("open") || name.equals("start") || name.equals("stop")) calls.add(name);
        // a stopped line reports STOP, as a real one does
        if (name.equals("stop") && listener != null) listener.update(new LineEvent((Line) proxy, LineEvent.Type.STOP, 0));
        Class<?> r = m.getReturnType();
        // Any other call does nothing and returns a default, so isOpen and isRunning stay false
        // even after open or start, unlike a real Java Sound line, which reports true.
        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                : r == float.class ? (Object) 0f : r == String.class ? name : null;
    }

    /** Whether another mixer of the machine offers the line. */
    private static boolean elsewhere(Line.Info line) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info != INFO && AudioSystem.getMixer(info).isLineSupported(line)) return true;
        }
        return false;
    }
}
