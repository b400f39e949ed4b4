import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenTextTest {
    // The notices 35 and 56-58 show the active quest's text: a story quest's own (text 455 on),
    // a task's place, asker and two rewards. The battle's rewards (statsText, notice 80) count
    // the beaten enemy's experience and gold only after a win, as handleInput gives them.
    @Test
    public void theQuestNoticesShowTheActiveQuestAndTheRewardsCountAWin() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.movePaths = new byte[4][3];
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.player.init("Ayla", (byte) 2, true, (byte) 1);
            AppTHQpuqu.resetPlayerCounts();
            AppTHQpuqu.addCell((byte) 0);
            AppTHQpuqu.currentScreen = 56;
            assertEquals(AppTHQpuqu.getString(455), midlet.getScreenText());
            AppTHQpuqu.currentScreen = 4;

            AppTHQpuqu.gameMode = 0;
            AppTHQpuqu.opponent = new PlayerState();
            AppTHQpuqu.players = new PlayerState[] { AppTHQpuqu.player, AppTHQpuqu.opponent };
            AppTHQpuqu.opponent.experience = 40;
            AppTHQpuqu.opponent.health = 1;
            String lost = midlet.statsText();
            AppTHQpuqu.opponent.health = 0;
            String won = midlet.statsText();
            assertTrue(won.indexOf("40") >= 0 && lost.indexOf("40") < 0);
        }
    }
}
