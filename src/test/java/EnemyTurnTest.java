import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {
    // The spells opened by the hero while the computer moves (the left soft key, screen 70) let its
    // move go on: the gem it has chosen (aiStep 3) is chosen again there (command 71), which
    // takes the game back to the board, where it chooses it again (62) and swaps (63, then 64).
    // Without the route the game stays on the spells, however long the computer's turn would last.
    @Test
    public void theSpellsOpenedInTheEnemysTurnLetItGoOn() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.startBattle();
        MidletHarness.endHeroMove(() -> { });
        for (int wait = 0; wait < 3000 && (AppTHQpuqu.currentScreen != 60 || AppTHQpuqu.turnState == 0
                || AppTHQpuqu.aiStep != 3); wait++) {
            Thread.sleep(10);
        }
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(70, AppTHQpuqu.currentScreen);
        for (int wait = 0; wait < 1500 && AppTHQpuqu.currentScreen != 63 && AppTHQpuqu.currentScreen != 64; wait++) {
            Thread.sleep(20);
        }
        assertTrue(AppTHQpuqu.currentScreen == 63 || AppTHQpuqu.currentScreen == 64);
        MidletHarness.destroy(midlet);
    }
}
