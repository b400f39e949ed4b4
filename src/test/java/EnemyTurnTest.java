import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyTurnTest {
    // The spells opened by the hero while the computer moves (the left soft key, screen 70) let its
    // move go on: the gem it chooses there (command 71) takes the game back to the board, and the
    // turn is the hero's again once the computer's moves are over (its extra turns can take over
    // 30 s); without the route the game stays on the spells.
    @Test
    public void theSpellsOpenedInTheEnemysTurnLetItGoOn() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.startBattle();
        MidletHarness.endHeroMove(() -> { });
        for (int wait = 0; wait < 1000 && (AppTHQpuqu.currentScreen != 60 || AppTHQpuqu.turnState == 0); wait++) {
            Thread.sleep(10);
        }
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(70, AppTHQpuqu.currentScreen);
        for (int wait = 0; wait < 1200 && (AppTHQpuqu.currentScreen != 60 || AppTHQpuqu.turnState != 0); wait++) {
            Thread.sleep(100);
        }
        assertEquals(60, AppTHQpuqu.currentScreen);
        assertEquals(0, AppTHQpuqu.turnState);
        MidletHarness.destroy(midlet);
    }
}
