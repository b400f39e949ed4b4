import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoaderTest {
    // The loader thread reads every resource and leaves the splash; the loading screen reads the
    // texts and opens the sound question.
    @Test
    public void theLoaderReadsTheShippedResourcesAndTheFirstQuestionShowsItsText() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        assertEquals(4, AppTHQpuqu.currentScreen);
        assertEquals(0x0101, AppTHQpuqu.getTableValue(0, 88, 1) & 0xffff);
        assertEquals(1, AppTHQpuqu.fontDescriptors[0][0]);
        assertEquals("Enable sound?", AppTHQpuqu.getString(66));
        assertTrue(AppTHQpuqu.getFrameWidth(0) > 0);
        assertNotNull(AppTHQpuqu.tracks[0]);
        MidletHarness.destroy(midlet);
    }
}
