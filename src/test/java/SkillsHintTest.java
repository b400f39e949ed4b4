import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class SkillsHintTest {
    // Opening the skills (14) with a skill of the hero's own queues hint 39 (event 12): the screen
    // dims (dimScreen, pattern 62) and shows the hint in the box drawMessageBox draws.
    // Select reads it before it acts on the list, whose first row is chosen though the list was
    // empty when it was opened before.
    @Test
    public void theSkillsShowTheirHintInABoxOverTheDimmedScreen() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.player.init("Ayla", (byte) 2, true, (byte) 7);
        }
        // With no skill known, the skills offer no bonus battle and no select: the left soft key
        // leaves the game on the skills, with none made active.
        openSkills();
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(14, AppTHQpuqu.currentScreen);
        assertEquals(0L, AppTHQpuqu.player.activeSkillMask);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.player.knownSkills = 1;
            AppTHQpuqu.player.ownedSkills = 1;
        }
        openSkills();
        // The box (drawMessageBox, 144 by 64 at 16, 13) stands over the main menu's backdrop.
        BufferedImage shot = MidletHarness.screenshot();
        assertEquals(0xFFFFFF, shot.getRGB(88, 45) & 0xFFFFFF);
        synchronized (AppTHQpuqu.lock) {
            assertTrue(AppTHQpuqu.isFirstHint((byte) 39));
            assertEquals(1, AppTHQpuqu.dimLevel);
        }
        // Select reads the hint first; the next select makes the chosen skill active.
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertFalse(AppTHQpuqu.hasWaitingHint());
        assertEquals(0L, AppTHQpuqu.player.activeSkillMask);
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(1L, AppTHQpuqu.player.activeSkillMask);
        MidletHarness.destroy(midlet);
    }

    // The game menu (8), then its skills row (command 16).
    private static void openSkills() throws InterruptedException {
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.navigate(8);
        }
        MidletHarness.waitFor(8);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.runCommand(16);
        }
        MidletHarness.waitFor(14);
    }
}
