import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    // With one language in the descriptor nothing is asked, and the host's start ends on the splash.
    @Test
    public void theHostStartsTheMidletOnThePaintedSplashScreen() throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("AppTHQpuqu.jad")), "UTF-8")
                .replace("Multi-Language-Options: en,de", "Multi-Language-Options: en");
        MidletHarness.boot(new ByteArrayInputStream(jad.getBytes("UTF-8")), 176, 208);
        AppTHQpuqu midlet = MidletHarness.start(AppTHQpuqu.class);
        assertSame(AppTHQpuqu.canvas, MidletHarness.current());
        assertEquals(88, AppTHQpuqu.currentScreen);
        AppTHQpuqu.canvas.paint(Image.createImage(176, 208).getGraphics());
        MidletHarness.destroy(midlet);
    }
}
