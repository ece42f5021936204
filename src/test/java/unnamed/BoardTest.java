package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class BoardTest {

    private static Object inv(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    return m.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void dump(Phone p, String at) throws Exception {
        Object focused = p.call("ItemList", "getFocused");
        Object panel = p.get("ComposeScreen", "mainPanel");
        System.out.println("== " + at + " screen=" + p.screen() + " state=" + p.get("Display2", "state")
                + " mode=" + p.get("MessageList", "mode") + " total=" + p.get("MessageList", "total") + " cursor=" + p.get("MessageList", "cursor") + " pos=" + p.get("MessageList", "position")
                + " focused=" + (focused == null ? null : focused.getClass().getSimpleName() + "@" + System.identityHashCode(focused))
                + " fidx=" + (focused == null ? null : p.field(focused, "index")) + " opt=" + inv(p.get("ComposeScreen", "optionsMenu"), "getCurrentValue")
                + " slider=" + Arrays.toString((short[]) inv(p.get("ComposeScreen", "slider"), "getContent"))
                + " board=" + (p.field(panel, "objects") == null ? 0 : ((Object[]) p.field(panel, "objects")).length) + " cur=" + text(p, inv(panel, "getCurrentObject"))
                + " cbIdx=" + p.field(p.get("ComposeScreen", "commandBar"), "index") + " mpIdx=" + p.field(panel, "index") + " rootIdx=" + p.field(p.get("ComposeScreen", "rootMenu"), "index")
                + " sl.locked=" + p.get("TextInput", "locked") + " sl.en3=" + p.field(p.get("ComposeScreen", "slider"), "enabled3")
                + " inactive=" + p.get("TextInput", "inactive") + " wactive=" + p.get("Widget", "active")
                + " msg=" + Arrays.toString((short[]) p.get("Display3", "messageText")));
    }

    private static String text(Phone p, Object codes) throws Exception {
        return codes == null ? null : (String) p.call("BitmapFont", "decodeText", codes);
    }

    private static void items(Phone p) throws Exception {
        java.util.Vector<?> v = (java.util.Vector<?>) p.get("MessageList", "items");
        StringBuilder b = new StringBuilder("   items:");
        for (Object o : v) {
            b.append(" [").append(text(p, p.field(o, "title"))).append("|").append(text(p, p.field(o, "caption"))).append("|").append(text(p, p.field(o, "body"))).append("|").append(text(p, p.field(o, "status"))).append("]");
        }
        System.out.println("== " + b);
    }

    private static void run(Phone p, int... keys) throws Exception {
        for (int k : keys) {
            p.press(k);
            dump(p, "key " + k);
        }
    }

    @Test
    public void explore() throws Exception {
        Phone phone = Phone.registered();
        run(phone, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        items(phone);
        run(phone, Phone.DOWN, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        items(phone);
        run(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        inv(phone.get("ComposeScreen", "footer"), "show");
        run(phone, '4', '4', '4');
        System.out.println("== footer " + text(phone, inv(phone.get("ComposeScreen", "footer"), "getContent")));
        run(phone, Phone.RIGHT_SOFT, Phone.FIRE);
        run(phone, Phone.FIRE);
        items(phone);
        run(phone, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        items(phone);
        run(phone, Phone.LEFT_SOFT);
        items(phone);
    }
}
