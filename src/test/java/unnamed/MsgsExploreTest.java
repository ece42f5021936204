package unnamed;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class MsgsExploreTest {
    static void dump(Phone p, String what) throws Exception {
        Object focused = p.call("ItemList", "getFocused");
        Object msg = p.get("Display3", "messageText");
        System.out.println(what + ": state=" + p.get("Display2", "state")
                + " focused=" + (focused == null ? null : focused.getClass().getSimpleName() + "@" + p.field(focused, "index"))
                + " msg=" + (msg == null ? null : p.call("BitmapFont", "decodeText", msg)) + " items=" + (p.get("MessageList","items") == null ? null : ((Vector<?>) p.get("MessageList","items")).size()) + " total=" + p.get("MessageList","total")
                + " log=" + Phone.server().log().subList(Math.max(0, Phone.server().log().size() - 3), Phone.server().log().size()));
    }
    static void menuRow(Phone p, int n) throws Exception {
        if (p.screen() == 5) p.press(Phone.FIRE);
        for (int i; (i = (Integer) p.field(p.call("ItemList", "getFocused"), "index")) != n; ) p.press(i < n ? Phone.DOWN : Phone.UP);
        p.press(Phone.FIRE);
    }
    static void soft(Phone p, int n) throws Exception {
        p.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < n; i++) p.press(Phone.DOWN);
        p.press(Phone.FIRE);
    }
    static String text(Phone p, String box) throws Exception {
        Object input = p.get("GameScreen", box);
        return (String) p.call("BitmapFont", "decodeText", input.getClass().getMethod("getContent").invoke(input));
    }

    @Test
    public void explore() throws Exception {
        Phone p = Phone.registered();
        // short form, save only
        menuRow(p, 1); dump(p, "short form");
        p.keys("2"); p.press(Phone.DOWN); p.keys("3"); Thread.sleep(1100);
        soft(p, 1); dump(p, "saved short"); p.press(Phone.LEFT_SOFT);
        menuRow(p, 2); dump(p, "mode 7 outbox");
        p.press(Phone.FIRE); dump(p, "reopen");
        System.out.println("subj=" + text(p, "infoBox") + " body=" + text(p, "bottomBox"));
        soft(p, 0); dump(p, "sent short");
        System.out.println("posts " + Phone.server().items(3).size());
        p.press(Phone.FIRE);
        p.press(Phone.LEFT_SOFT); dump(p, "back");
        // posts
        menuRow(p, 0); dump(p, "posts");
        p.press(Phone.FIRE); dump(p, "post overlay");
        p.press(Phone.LEFT_SOFT);
        p.press(Phone.LEFT_SOFT); dump(p, "back");
        // comments
        menuRow(p, 7); dump(p, "comments");
        soft(p, 1); dump(p, "comment reply form");
        p.keys("2"); Thread.sleep(1100);
        soft(p, 0); dump(p, "comment reply sent");
        System.out.println("comments " + Phone.server().items(13).size());
        p.press(Phone.FIRE);
        p.press(Phone.LEFT_SOFT); dump(p, "back");
        // mode 15
        menuRow(p, 8); dump(p, "mode 15");
        soft(p, 1); dump(p, "invite reply form");
        System.out.println("subj=" + text(p, "infoBox"));
        soft(p, 0); dump(p, "invite reply sent");
        System.out.println("msgs " + Phone.server().messages().size() + " to " + Arrays.toString(Phone.server().messages().get(0).description));
        p.press(Phone.FIRE);
        p.press(Phone.LEFT_SOFT); dump(p, "back");
        // requests
        menuRow(p, 6); dump(p, "requests");
        soft(p, 1); dump(p, "accepted");
        System.out.println("requests " + Phone.server().items(14).size());
        p.press(Phone.FIRE);
        p.press(Phone.LEFT_SOFT); dump(p, "back");
        // forward
        menuRow(p, 3); dump(p, "folder");
        soft(p, 2); p.idle(); dump(p, "forward");
        System.out.println("to=" + text(p, "titleBox") + " subj=" + text(p, "infoBox"));
        soft(p, 1); dump(p, "forward saved"); p.press(Phone.LEFT_SOFT);
        menuRow(p, 5); dump(p, "mode 1 outbox");
        p.press(Phone.FIRE); dump(p, "reopen");
        System.out.println("to=" + text(p, "titleBox") + " subj=" + text(p, "infoBox"));
    }
}
