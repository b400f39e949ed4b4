import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoaderTest {
    // The loader thread reads every resource and then leaves the splash for screen 74.
    @Test
    public void theLoaderReadsTheShippedResourcesAndOpensScreen74() throws Exception {
        MidletHarness.boot(new FileInputStream("AppTHQpuqu.jad"), 176, 208);
        // English was chosen in an earlier run.
        RecordStore store = RecordStore.openRecordStore("puqula", true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        AppTHQpuqu midlet = MidletHarness.start(AppTHQpuqu.class);
        // The splash has been shown for its 12 seconds.
        AppTHQpuqu.timeStart -= 12000;
        for (int wait = 0; wait < 100 && AppTHQpuqu.currentScreen != 74; wait++) {
            Thread.sleep(100);
        }
        assertEquals(74, AppTHQpuqu.currentScreen);
        assertEquals(0x0101, AppTHQpuqu.getTileValue(0, 88, 1) & 0xffff);
        assertEquals(1, AppTHQpuqu.fontDescriptors[0][0]);
        assertTrue(AppTHQpuqu.textOffsets[67] > 0);
        assertTrue(AppTHQpuqu.getFrameWidth(0) > 0);
        assertNotNull(AppTHQpuqu.menuItems[0]);
        MidletHarness.destroy(midlet);
    }
}
