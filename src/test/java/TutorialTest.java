import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    static boolean at(int screen) {
        return AppTHQpuqu.currentScreen == screen;
    }

    // A hint (screen 78) or the battle's rewards (80) waiting behind OK are read.
    static void takeHint() {
        synchronized (AppTHQpuqu.lock) {
            if (at(78) || at(80)) {
                AppTHQpuqu.runCommand(0);
            }
        }
    }

    // Each battle's start is a step of the tutorial (hint event 0): in a new hero's first two
    // battles the turn stays with the hero, from the third on the enemy takes its turns.
    @Test
    public void fromTheThirdBattleOnTheEnemyTakesTurns() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.movePaths = new byte[4][3];
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.player.init("Ayla", (byte) 2, true, (byte) 1);
            AppTHQpuqu.resetPlayerCounts();
            AppTHQpuqu.compressedState = true;
        }
        for (int battle = 1; battle <= 3; battle++) {
            synchronized (AppTHQpuqu.lock) {
                AppTHQpuqu.storeMove((byte) 4, (byte) 3, false);
                AppTHQpuqu.gameMode = 0;
                AppTHQpuqu.navigate(42);
            }
            boolean heroMoved = false;
            for (int wait = 0; wait < 300 && !heroMoved; wait++, Thread.sleep(50)) {
                takeHint();
                synchronized (AppTHQpuqu.lock) {
                    if (heroMoved = at(60) && AppTHQpuqu.turnState == 0) {
                        AppTHQpuqu.navigate(148);
                    }
                }
            }
            assertTrue(heroMoved);
            assertEquals(battle, AppTHQpuqu.bonusLevel);
            boolean enemyMoved = false;
            for (int wait = 0; wait < 60 && !enemyMoved; wait++, Thread.sleep(50)) {
                takeHint();
                enemyMoved = AppTHQpuqu.turnState == 1;
            }
            assertEquals(battle == 3, enemyMoved);
            boolean won = false;
            for (int wait = 0; wait < 600 && !won; wait++, Thread.sleep(50)) {
                takeHint();
                synchronized (AppTHQpuqu.lock) {
                    if (won = at(60) && AppTHQpuqu.turnState == 0) {
                        AppTHQpuqu.players[1].health = 0;
                        AppTHQpuqu.navigate(148);
                    }
                }
            }
            assertTrue(won);
            for (int wait = 0; wait < 300 && !at(16); wait++, Thread.sleep(50)) {
                takeHint();
            }
            assertEquals(16, AppTHQpuqu.currentScreen);
        }
        MidletHarness.destroy(midlet);
    }
}
