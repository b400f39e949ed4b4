import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest {
    // Pause, the descriptor's switches and the game link, on the main menu of the shipped descriptor.
    @Test
    public void pauseTheDescriptorsSwitchesAndTheGameLinkFollowTheirRules() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);

        // Paused, only the left soft key acts, and it resumes.
        AppTHQpuqu.requestPause();
        assertTrue(AppTHQpuqu.isPaused());
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertTrue(AppTHQpuqu.isPaused());
        assertEquals(1, AppTHQpuqu.currentScreen);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertFalse(AppTHQpuqu.isPaused());
        assertEquals(1, AppTHQpuqu.currentScreen);

        // Enable-Cheats and Demo-Mode are FALSE in the shipped descriptor.
        assertFalse(AppTHQpuqu.cheatsEnabled);
        assertFalse(AppTHQpuqu.isDemoEnabled());

        // GameLinkEnabled is TRUE: the menu offers the link under the descriptor's name for "en".
        assertTrue(AppTHQpuqu.isGameLinkEnabled());
        assertEquals("More games", AppTHQpuqu.gameLinkName);
        // The link's name may hold escapes of any char, also above 7FFF.
        assertEquals("\u00c4\u8a9e", AppTHQpuqu.decodeUnicodeEscapes("\\u00c4\\u8a9e"));
        assertEquals(9, AppTHQpuqu.getMenuItem(0));

        // The code *787# (1927) runs the text check over /$check; with no failing text the top half
        // of the screen turns green.
        for (char key : "*787#".toCharArray()) {
            MidletHarness.press(key, 1);
        }
        assertEquals(0x00FF00, MidletHarness.screenshot().getRGB(88, 20) & 0xFFFFFF);

        // The right soft key on the board opens the battle's menu (44) over it; its Continue row goes
        // back, and the board's soft keys show their own labels alone again (the backdrop clears the
        // band above the red bar, rows 195-200, of the menu's labels).
        MidletHarness.startBattle();
        MidletHarness.waitFor(60);
        int[] labels = MidletHarness.screenshot().getRGB(0, 195, 176, 13, null, 0, 176);
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        assertEquals(44, AppTHQpuqu.currentScreen);
        while (AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()) != 29) {
            MidletHarness.press(MidletHarness.DOWN, 1);
        }
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(60, AppTHQpuqu.currentScreen);
        assertArrayEquals(labels, MidletHarness.screenshot().getRGB(0, 195, 176, 13, null, 0, 176));

        // On the skills (14) command 20 starts a bonus battle (action 104, gameMode 2) for the chosen skill: the hero alone; it is won
        // once the gems of type 8 taken reach the skill's difficulty (the cheat's completeAttunement sets
        // them so), and the win makes the skill the hero's own.
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.player.knownSkills = 1;
            AppTHQpuqu.skillOrEnemyChoice = 0;
            AppTHQpuqu.navigate(14);
            AppTHQpuqu.runCommand(20);
        }
        // The hero's first battle outside gameMode 1: the tutorial's first hint waits behind OK (78).
        for (int wait = 0; wait < 300 && AppTHQpuqu.currentScreen != 60; wait++) {
            synchronized (AppTHQpuqu.lock) {
                if (AppTHQpuqu.currentScreen == 78) {
                    AppTHQpuqu.runCommand(0);
                }
            }
            Thread.sleep(100);
        }
        synchronized (AppTHQpuqu.lock) {
            assertEquals(1, AppTHQpuqu.players.length);
            assertFalse(AppTHQpuqu.isBattleOver());
            // Saved in the middle, the battle comes back as a bonus battle with its gems taken.
            AppTHQpuqu.attunementGems = 2;
            AppTHQpuqu.hasHero = true;
            AppTHQpuqu.battleToSave = true;
            byte[] saved = new byte[8192];
            AppTHQpuqu.writeState(saved, 0);
            AppTHQpuqu.gameMode = 0;
            AppTHQpuqu.attunementGems = 0;
            AppTHQpuqu.readState(saved, 0);
            assertEquals(2, AppTHQpuqu.gameMode);
            assertEquals(2, AppTHQpuqu.attunementGems);
            AppTHQpuqu.completeAttunement();
            assertTrue(AppTHQpuqu.isBattleOver() && AppTHQpuqu.hasHeroWon());
            AppTHQpuqu.instance.endBattle();
            assertTrue(AppTHQpuqu.isBitSet(AppTHQpuqu.player.ownedSkills, 0));
        }
        MidletHarness.destroy(midlet);
    }
}
