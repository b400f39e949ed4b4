import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestNoticeTest {
    // The map reads a key only every few frames, so each press waits for it.
    private static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            MidletHarness.key(keyCode);
            Thread.sleep(450);
        }
    }

    // The quests held (12, from the game menu): the left soft key makes the chosen quest the active
    // one and shows its task (56); OK goes back to the list.
    @Test
    public void theQuestsLeftSoftKeyMakesTheChosenQuestActiveAndShowsItsTask() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.newHero(1);
        AppTHQpuqu.player.visitedLocations = 3;
        MidletHarness.saveGame();
        press(MidletHarness.SOFT_LEFT, 1);
        press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(16);
        Thread.sleep(1500);
        // Select at place 0 takes the story quest; its two lines are read.
        press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(104);
        press(MidletHarness.FIRE, 2);
        MidletHarness.waitFor(16);

        press(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(8);
        press(MidletHarness.DOWN, 2);
        press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(12);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.bonusState = -1;
        }
        press(MidletHarness.SOFT_LEFT, 1);
        MidletHarness.waitFor(56);
        assertEquals(0, AppTHQpuqu.bonusState);
        assertEquals(AppTHQpuqu.getString(455), AppTHQpuqu.screenTitle());
        assertEquals("OK", AppTHQpuqu.getLeftCommandLabel());
        press(MidletHarness.SOFT_LEFT, 1);
        MidletHarness.waitFor(12);
        MidletHarness.destroy(midlet);
    }
}
