import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoaderTest {
    // The loader thread reads every resource and leaves the splash; the loading screen reads the
    // texts and opens the sound question.
    @Test
    public void theLoaderReadsTheShippedResourcesAndTheFirstQuestionShowsItsText() throws Exception {
        MidletHarness.boot(new FileInputStream("AppTHQpuqu.jad"), 176, 208);
        // English was chosen in an earlier run.
        RecordStore store = RecordStore.openRecordStore("puqula", true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        AppTHQpuqu midlet = MidletHarness.start(AppTHQpuqu.class);
        // The splash has been shown for its 12 seconds.
        AppTHQpuqu.timeStart -= 12000;
        for (int wait = 0; wait < 150 && AppTHQpuqu.currentScreen != 4; wait++) {
            Thread.sleep(100);
        }
        assertEquals(4, AppTHQpuqu.currentScreen);
        assertEquals(0x0101, AppTHQpuqu.getTileValue(0, 88, 1) & 0xffff);
        assertEquals(1, AppTHQpuqu.fontDescriptors[0][0]);
        assertEquals("Enable sound?", AppTHQpuqu.getString(66));
        assertTrue(AppTHQpuqu.getFrameWidth(0) > 0);
        assertNotNull(AppTHQpuqu.menuItems[0]);
        MidletHarness.destroy(midlet);
    }
}
