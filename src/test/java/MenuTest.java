import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MenuTest {
    // A key is read by the next frame, so each press waits for it.
    @Test
    public void theMainMenuLeadsToHelpAndBackAndItsExitEndsTheMidlet() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);
        assertEquals(6, AppTHQpuqu.getChoiceCount());
        assertEquals("Select", AppTHQpuqu.getLeftCommandLabel());
        // The label's lower half stands on the soft keys' red bar (rows 201-207), in the text's white outline.
        BufferedImage shot = MidletHarness.screenshot();
        boolean outlined = false;
        for (int x = 5; x < 60; x++) {
            outlined |= (shot.getRGB(x, 203) & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(outlined);
        // A line that runs out of room on the spaces between two words ends after them, at any width.
        for (int width = 1; width < 80; width++) {
            int length = AppTHQpuqu.wrapLength(10, width, "aaaa  bbbb", 0);
            assertTrue(length <= 6 || length == 10);
        }

        MidletHarness.press(MidletHarness.DOWN, 2);
        assertEquals("Help", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(26, AppTHQpuqu.currentScreen);
        assertEquals(AppTHQpuqu.getString(135), AppTHQpuqu.screenTitle());
        assertEquals("OK", AppTHQpuqu.getLeftCommandLabel());
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);

        // The choice stays on Help; Exit is the last row and asks first.
        MidletHarness.press(MidletHarness.DOWN, 3);
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(52, AppTHQpuqu.currentScreen);
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertTrue(MidletHarness.notifyDestroyedCalled());
    }
}
