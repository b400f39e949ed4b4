import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    // Each battle's start is a step of the tutorial (hint event 0): in a new hero's first two
    // battles the turn stays with the hero, from the third on the enemy takes its turns.
    @Test
    public void fromTheThirdBattleOnTheEnemyTakesTurns() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.newHero(1);
        AppTHQpuqu.compressedState = true;
        for (int battle = 1; battle <= 3; battle++) {
            synchronized (AppTHQpuqu.lock) {
                AppTHQpuqu.storeMove((byte) 4, (byte) 3, false);
                AppTHQpuqu.gameMode = 0;
                AppTHQpuqu.navigate(42);
            }
            assertTrue(MidletHarness.endHeroMove(() -> { }));
            assertEquals(battle, AppTHQpuqu.bonusLevel);
            boolean enemyMoved = false;
            for (int wait = 0; wait < 60 && !enemyMoved; wait++, Thread.sleep(50)) {
                MidletHarness.readOk();
                enemyMoved = AppTHQpuqu.turnState == 1;
            }
            assertEquals(battle == 3, enemyMoved);
            assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
            MidletHarness.readOkUntil(16);
        }
        MidletHarness.destroy(midlet);
    }
}
