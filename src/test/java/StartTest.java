import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.FileInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    // With a language chosen in an earlier run nothing is asked, and the host's start ends on the
    // splash screen.
    @Test
    public void theHostStartsTheMidletOnThePaintedSplashScreen() throws Exception {
        MidletHarness.boot(new FileInputStream("AppTHQpuqu.jad"), 176, 208);
        RecordStore store = RecordStore.openRecordStore("puqula", true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        AppTHQpuqu midlet = MidletHarness.start(AppTHQpuqu.class);
        assertSame(AppTHQpuqu.canvas, MidletHarness.current());
        assertEquals(88, AppTHQpuqu.currentScreen);
        AppTHQpuqu.canvas.paint(Image.createImage(176, 208).getGraphics());
        MidletHarness.destroy(midlet);
    }
}
