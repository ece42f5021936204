package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ContactsTest {

    private static void dump(Phone phone, String what) throws Exception {
        Object f = phone.call("ItemList", "getFocused");
        System.out.println(what + ": screen=" + phone.screen() + " state=" + phone.get("Display2", "state")
                + " focused=" + f + " value=" + (f == null ? null : f.getClass().getMethod("getCurrentValue").invoke(f))
                + " index=" + (f == null ? null : phone.field(f, "index")) + " log=" + Phone.server().log());
        shot(phone, what);
    }

    static void shot(Phone phone, String name) throws Exception {
        int w = (Integer) phone.get("Settings", "screenWidth"), h = (Integer) phone.get("Settings", "screenHeight");
        Class<?> img = phone.loader.loadClass("javax.microedition.lcdui.Image");
        Object im = img.getMethod("createImage", int.class, int.class).invoke(null, w, h);
        Object g = img.getMethod("getGraphics").invoke(im);
        phone.loader.loadClass("unnamed.Display3").getMethod("render", phone.loader.loadClass("javax.microedition.lcdui.Graphics")).invoke(null, g);
        int[] rgb = new int[w * h];
        img.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class).invoke(im, rgb, 0, w, 0, 0, w, h);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        ImageIO.write(b, "png", new File("/tmp/shot-" + name + ".png"));
    }

    private static void type(Phone phone, String text) throws Exception {
        phone.press(Phone.FIRE);
        Object box = phone.get("TextInput", "editor");
        box.getClass().getMethod("setString", String.class).invoke(box, text);
        Class<?> cmd = phone.loader.loadClass("javax.microedition.lcdui.Command");
        Object ok = cmd.getConstructor(String.class, int.class, int.class).newInstance("Ok", 4, 1);
        Object field = phone.call("TextInput", "getCurrent");
        field.getClass().getMethod("commandAction", cmd, phone.loader.loadClass("javax.microedition.lcdui.Displayable")).invoke(field, ok, box);
        phone.idle();
    }

    @Test
    public void explore() throws Exception {
        Phone phone = Phone.registered();
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.idle();
        dump(phone, "entered");
        phone.press(Phone.RIGHT_SOFT);
        dump(phone, "menu");
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        dump(phone, "form");
        type(phone, "Elm Row");
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        type(phone, "5550501");
        dump(phone, "typed");
        phone.press(Phone.RIGHT_SOFT);
        dump(phone, "formmenu");
        phone.press(Phone.FIRE);
        phone.idle();
        dump(phone, "added");
        System.out.println("contacts=" + Phone.server().contacts().size());
    }
}
