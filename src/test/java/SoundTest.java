import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class SoundTest {
    // The main menu starts its looping tune on the program's channel; in the options the volume
    // row and the sound row stop it and start it again, and the volume row's pips show the level; a
    // battle plays its own tune.
    @Test
    public void theMenuTunePlaysAndTheOptionsStopAndResumeIt() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);
        SoundChannel channel = AppTHQpuqu.soundChannels[0];
        // The first player takes a while to create and start; isStarted tells whether it is started.
        for (int wait = 0; wait < 100 && (channel.getSource() == null || !channel.isStarted()); wait++) {
            Thread.sleep(100);
        }
        assertEquals(0, channel.track.id);
        assertTrue(channel.isStarted());

        // Options is slot 32; the rows above it depend on the saved game and the descriptor.
        for (int row = 0; row < 9 && AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()) != 32; row++) {
            MidletHarness.press(MidletHarness.DOWN, 1);
        }
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(2, AppTHQpuqu.currentScreen);
        assertEquals(39, AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.LEFT, 3);
        assertEquals(0, AppTHQpuqu.getMusicLevel());
        assertFalse(channel.isStarted());
        BufferedImage before = MidletHarness.screenshot();
        MidletHarness.press(MidletHarness.RIGHT, 1);
        assertEquals(1, AppTHQpuqu.getMusicLevel());
        assertTrue(channel.isStarted());
        // The volume row's pips follow the level: one of them turns from dark grey to white.
        BufferedImage after = MidletHarness.screenshot();
        int lit = 0;
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                if (before.getRGB(x, y) != after.getRGB(x, y)) {
                    assertEquals(0x444444, before.getRGB(x, y) & 0xFFFFFF);
                    assertEquals(0xFFFFFF, after.getRGB(x, y) & 0xFFFFFF);
                    lit++;
                }
            }
        }
        assertEquals(16, lit);

        MidletHarness.press(MidletHarness.DOWN, 1);
        assertEquals(42, AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertFalse(AppTHQpuqu.isAnyChannelEnabled());
        assertFalse(channel.isStarted());
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertTrue(AppTHQpuqu.isAnyChannelEnabled());
        assertTrue(channel.isStarted());
        assertEquals(0, channel.track.id);

        // A battle's load stops the menu tune, and the battle starts its own (tune 2).
        MidletHarness.startBattle();
        MidletHarness.waitFor(60);
        for (int wait = 0; wait < 50 && channel.track.id != 2; wait++) {
            Thread.sleep(100);
        }
        assertEquals(2, channel.track.id);
        assertTrue(channel.isStarted());
        MidletHarness.destroy(midlet);
    }
}
