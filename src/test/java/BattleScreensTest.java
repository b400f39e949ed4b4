import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class BattleScreensTest {
    // A won battle (no hints, gameMode 1) shows what it gives over the board (screen 80): the
    // enemy's experience and gold with the hero's bonus (rewardsText); its OK gives them and the
    // battle ends on the map.
    @Test
    public void aWonBattleShowsItsRewardsAndOkGivesThem() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.startBattle();
        assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
        MidletHarness.waitFor(80);
        // The enemy's shown health has counted down to 0, drawn again on every frame over the
        // header bar: the panels drawn afresh (markLayerDirty 31 fills them first) show the same pixels,
        // so no earlier count is left under it.
        for (int wait = 0; wait < 50 && AppTHQpuqu.players[1].isHealthCounting(); wait++) {
            Thread.sleep(100);
        }
        BufferedImage counted = MidletHarness.screenshot();
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.markLayerDirty((byte) 31);
            AppTHQpuqu.requestRepaint(true);
        }
        Thread.sleep(300);
        BufferedImage fresh = MidletHarness.screenshot();
        for (int y = 10; y < 24; y++) {
            for (int x = 88; x < 176; x++) {
                assertEquals(fresh.getRGB(x, y), counted.getRGB(x, y));
            }
        }
        PlayerState hero = AppTHQpuqu.player;
        PlayerState enemy = AppTHQpuqu.opponent;
        int experience = hero.experience + enemy.experience + enemy.experience * PlayerState.bonusPercent(hero.stats[6]) / 100;
        int gold = hero.gold + enemy.gold + enemy.gold * PlayerState.bonusPercent(hero.stats[5]) / 100;
        assertTrue(enemy.experience > 0);
        assertEquals("Experience " + (enemy.experience + enemy.experience * PlayerState.bonusPercent(hero.stats[6]) / 100)
                + "|Gold " + (enemy.gold + enemy.gold * PlayerState.bonusPercent(hero.stats[5]) / 100), AppTHQpuqu.screenTitle());
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(16);
        assertEquals(experience, hero.experience);
        assertEquals(gold, hero.gold);
        MidletHarness.destroy(midlet);
    }
}
