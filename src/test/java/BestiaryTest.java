import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BestiaryTest {
    // A won battle records its enemy (action 72 after the rewards), and the game saved on the way
    // back to the map keeps it: started again, the main menu offers the bestiary. Its carousel
    // moves with left and right, select fights a met enemy only, and back returns to the main menu.
    // A won battle shows its rewards (screen 80); one that gains a level shows the level up over the
    // battle (screen 19), after the spells it teaches (136), before the map.
    @Test
    public void theBestiaryIsReachedFromTheMainMenuFightsAMetEnemyAndGoesBack() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.newHero(3);
        AppTHQpuqu.hasHero = true;
        // A battle without hints against enemy kind 6 is won.
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.setUpEnemy((byte) 6, (byte) 3, false);
            AppTHQpuqu.gameMode = 1;
            AppTHQpuqu.navigate(42);
        }
        assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
        MidletHarness.readOkUntil(16);
        // Started again, the game reads the saved game and opens the main menu (the game starts once
        // per JVM, so here they are run directly).
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.loadRecord("puqugf");
            AppTHQpuqu.navigate(1);
        }
        assertEquals(1 << 2, AppTHQpuqu.player.unlockedMask);
        for (int row = 0; row < 9 && AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()) != 28; row++) {
            MidletHarness.press(MidletHarness.DOWN, 1);
        }
        assertEquals("Bestiary", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(45, AppTHQpuqu.currentScreen);
        assertEquals(13, AppTHQpuqu.getChoiceCount());
        // Kind 4, not met: select does nothing.
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(45, AppTHQpuqu.currentScreen);
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        assertEquals(1, AppTHQpuqu.currentScreen);

        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.press(MidletHarness.RIGHT, 2);
        assertEquals(AppTHQpuqu.getString(219 + 6), AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(6, AppTHQpuqu.opponent.kind);
        assertEquals(1, AppTHQpuqu.gameMode);
        AppTHQpuqu.player.addExperience(AppTHQpuqu.levelThreshold(3), false);
        assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
        MidletHarness.waitFor(80);
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(136);
        // Level 3 to 4 teaches class 2 its spell 14 (spellclassesandlevels).
        assertEquals("New spells:|{h}" + AppTHQpuqu.getString(275 + 14), AppTHQpuqu.screenTitle());
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(19);
        assertEquals(4, AppTHQpuqu.player.level);
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(16);
        MidletHarness.destroy(midlet);
    }
}
