import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HubTest {
    // The action hub's text panel handlers: 127 forgets which text the panel shows, so 129 opens the
    // chosen spell's text again (at the top), while 129 leaves the panel alone as long as the choice is
    // the one shown; 131 keeps the held quests' snapshot through the next opening of the quests' text (126).
    @Test
    public void thePanelOpensTheChosenTextAgainOnlyWhenTheChoiceIsNotTheOneShown() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.movePaths = new byte[4][3];
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.player.init("Ayla", (byte) 2, true, (byte) 1);
            AppTHQpuqu.resetPlayerCounts();
            AppTHQpuqu.player.spellBook = 1L << 1 | 1L << 3;
            AppTHQpuqu.navigate(7);
            AppTHQpuqu.runCommand(38);
            assertEquals(13, AppTHQpuqu.currentScreen);
            assertEquals(0, AppTHQpuqu.opponentTargetX);

            Layer.scrollOffset = 1;
            AppTHQpuqu.performAction(129);
            assertEquals(1, Layer.scrollOffset);
            AppTHQpuqu.screen10Choice = 1;
            AppTHQpuqu.performAction(129);
            assertEquals(1, AppTHQpuqu.opponentTargetX);
            assertEquals(0, Layer.scrollOffset);

            Layer.scrollOffset = 1;
            AppTHQpuqu.performAction(127);
            AppTHQpuqu.performAction(129);
            assertEquals(1, AppTHQpuqu.opponentTargetX);
            assertEquals(0, Layer.scrollOffset);

            AppTHQpuqu.comboTime = 5;
            AppTHQpuqu.player.activeSkillMask = 1;
            AppTHQpuqu.performAction(131);
            AppTHQpuqu.performAction(126);
            assertEquals(5, AppTHQpuqu.comboTime);
            AppTHQpuqu.performAction(126);
            assertEquals(1, AppTHQpuqu.comboTime);
        }
        MidletHarness.destroy(midlet);
    }
}
