import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    // With a language chosen in an earlier run nothing is asked, and the host's start ends on the
    // splash screen.
    @Test
    public void theHostStartsTheMidletOnThePaintedSplashScreen() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        assertSame(AppTHQpuqu.canvas, MidletHarness.current());
        assertEquals(88, AppTHQpuqu.currentScreen);
        AppTHQpuqu.canvas.paint(Image.createImage(176, 208).getGraphics());
        MidletHarness.destroy(midlet);
    }
}
