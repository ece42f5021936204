package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mtserver.MtServer;

/**
 * One start of the real MIDlet in MicroEmulator's headless host, in a class loader of its own so
 * that a test can start the program again (its statics start fresh, its record stores stay in the
 * test's home folder). Keys go in through the canvas as a user's would.
 */
public class Phone {

    /**
     * These are the negative codes phones report for soft and arrow keys. Digits and letters are
     * sent as their character codes.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final ClassLoader loader;
    /**
     * One server is shared by every test in the JVM and is never restarted between them.
     */
    private static MtServer server;

    /** The stand-in server of this test JVM, on a free loopback port. */
    public static MtServer server() throws Exception {
        if (server == null) {
            // Port 0 makes the system pick a free port.
            server = MtServer.start(0);
        }
        return server;
    }

    /** A new home folder and JAD for the stand-in server. */
    public static File home(String... extra) throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        jad(home, server().getPort(), extra);
        return home;
    }

    public static Phone start(File home) throws Exception {
        return start(home, new File(home, "test.jad"));
    }

    /**
     * A phone that is already registered: the client id is stored through the program's own
     * Storage on a first start, and the program is started again; it lands on the home screen.
     */
    public static Phone registered() throws Exception {
        return registered(home());
    }

    /** A registered phone on a home folder the test keeps, to start the program again on it. */
    public static Phone registered(File home) throws Exception {
        Phone first = start(home);
        Class<?> installer = first.loader.loadClass("unnamed.Installer");
        // The id must be set before the save so that it is written into the record store.
        installer.getField("clientId").set(null, "test-client");
        first.call("Storage", "save", "CLIENT_ID", 1, installer.getMethod("getInstance").invoke(null));
        // The second start on the same home reads the stored id and opens on the home screen.
        Phone phone = start(home);
        phone.idle();
        return phone;
    }

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** A JAD for the server on this port, with the installer's properties; extra lines are added. */
    public static File jad(File home, int port, String... extra) throws Exception {
        File jad = new File(home, "test.jad");
        try (FileWriter out = new FileWriter(jad)) {
            String base = "http://127.0.0.1:" + port;
            out.write("MIDlet-1: MTClient,,com.privebex.mtclient.core.Midlet\nMIDlet-Name: MTClient\n"
                    + "MIDlet-Vendor: Privebex\nMIDlet-Version: 1.0.0\nLocale: en\n"
                    + "MTProxy2-Stub-URL: " + base + "/op\nMTAlertSrv-URL: " + base + "/alert\n"
                    + "MTInstall-Bootstrap-URL: " + base + "/install\nMTInstall-make: Generic\n"
                    + "MTInstall-model: Phone1\nMTInstall-distributor: Local\n"
                    + "MTInstall-carriers: Carrier One,Carrier Two\n"
                    + "MTInstall-countries: a~1~Country One,b~44~Country Two,c~0~Other\n");
            for (String line : extra) {
                out.write(line + "\n");
            }
        }
        return jad;
    }

    /** Starts the MIDlet with this JAD, record stores under home, and waits for Display3.ready. */
    public static Phone start(File home, File jad) throws Exception {
        // This must be set before the host starts, because file record stores ("--rms file") go
        // under user.home.
        System.setProperty("user.home", home.getAbsolutePath());
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("microemu") || entry.endsWith("classes")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // The parent is above the system class loader, so no class of the program or emulator is
        // shared with the test. Each start gets fresh statics, and every access has to go through
        // reflection.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        // The host resolves the MIDlet through the thread's context loader.
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] { "--rms", "file", "--appclassloader", "system", "com.privebex.mtclient.core.Midlet",
                        "--propertiesjad", jad.getAbsolutePath() });
        Phone phone = new Phone(loader);
        phone.waitFor("ready", new Check() { public boolean ok() throws Exception { return phone.flag("Display3", "ready"); } });
        return phone;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 10 s for the check; fails with the message otherwise. */
    public void waitFor(String what, Check check) throws Exception {
        // The check is polled every 20 ms for up to 10 s. A check that passes at once returns
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no request runs and two frames have passed. */
    public void idle() throws Exception {
        waitFor("idle", new Check() { public boolean ok() throws Exception { return !flag("ServerRequest", "busy"); } });
        Thread.sleep(120);
    }

    /** Presses and releases a key, as the phone would report it, then lets the program handle it. */
    public void press(int code) throws Exception {
        Object canvas = get("com.privebex.mtclient.core.Midlet", "canvas");
        Class<?> c = loader.loadClass("unnamed.GameCanvas");
        c.getMethod("keyPressed", int.class).invoke(canvas, code);
        // Each key takes at least 120 ms plus idle(), so the program's thread handles it before
        // the next one.
        Thread.sleep(60);
        c.getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(60);
        idle();
    }

    /** Types digits and letters through the keypad: each char is a key code pressed once. */
    public void keys(String codes) throws Exception {
        for (char ch : codes.toCharArray()) {
            // The char widens to its code, so '4' is sent as 52.
            press(ch);
        }
    }

    public Object get(String cls, String field) throws Exception {
        // Short names are taken from the package unnamed, and names with a dot are used as given.
        // Only static fields can be read here.
        Field f = loader.loadClass(cls.contains(".") ? cls : "unnamed." + cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public Object field(Object target, String field) throws Exception {
        // The field may be declared in a superclass, so the search walks up the hierarchy.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    public boolean flag(String cls, String field) throws Exception {
        return (Boolean) get(cls, field);
    }

    public int screen() throws Exception {
        return (Integer) get("Display3", "screen");
    }

    public Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass("unnamed." + cls).getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and called as static methods.
            // If two overloads share a count, the one used depends on the order of
            // getDeclaredMethods.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The glyph codes of a text, as the program encodes it with its font. */
    public short[] codes(String text) throws Exception {
        return (short[]) call("BitmapFont", "encodeString", text);
    }

    /** The program's text table row n. */
    public short[] row(int n) throws Exception {
        return (short[]) call("BitmapFont", "getGlyphRow", n);
    }

    /** Moves down the focused list or menu to the entry with this value and picks it. */
    public void choose(int value) throws Exception {
        // This moves down only, at most 8 rows, and fails on the assertion if the value is never
        // reached.
        for (int i = 0; i < 8 && value() != value; i++) {
            press(DOWN);
        }
        assertEquals(value, value());
        press(FIRE);
    }

    private int value() throws Exception {
        Object list = call("ItemList", "getFocused");
        return (Integer) list.getClass().getMethod("getCurrentValue").invoke(list);
    }
}
