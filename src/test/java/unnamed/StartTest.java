package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsTheInstaller() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Phone phone = Phone.start(home, Phone.jad(home, 9));
        assertEquals(13, phone.screen());
        assertTrue(phone.flag("Display3", "ready"));
    }
}
