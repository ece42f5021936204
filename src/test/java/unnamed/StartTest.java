package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsTheInstaller() throws Exception {
        Phone phone = Phone.start(Phone.home());
        assertEquals(13, phone.screen());
    }

    @Test
    public void missingImageEndsOnTheErrorScreen() throws Exception {
        File home = Phone.home("RES-DIR: /nothing/");
        Phone phone = Phone.start(home);
        assertEquals(10, phone.screen());
        assertEquals("Not loaded: menu_icons", phone.get("com.privebex.mtclient.core.Midlet", "lastMessage"));
    }
}
