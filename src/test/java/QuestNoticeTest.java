import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class QuestNoticeTest {
    // The quests held (12, from the game menu): the left soft key makes the chosen quest the active
    // one and shows its task (56); OK goes back to the list.
    @Test
    public void theQuestsLeftSoftKeyMakesTheChosenQuestActiveAndShowsItsTask() throws Exception {
        AppTHQpuqu midlet = MidletHarness.continueWithHero(0);
        // While no quest is held the game menu offers no quests (command 45).
        MidletHarness.pressOnMap(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(8);
        for (int row = 0; row < 5; row++) {
            assertNotEquals(45, AppTHQpuqu.getMenuItem(row));
        }
        while (AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()) != 29) {
            MidletHarness.pressOnMap(MidletHarness.DOWN, 1);
        }
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(16);
        // Select at place 0 takes the story quest; its two lines are read.
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(104);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 2);
        MidletHarness.waitFor(16);

        MidletHarness.pressOnMap(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(8);
        MidletHarness.pressOnMap(MidletHarness.DOWN, 4);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(12);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.activeQuest = -1;
        }
        MidletHarness.pressOnMap(MidletHarness.SOFT_LEFT, 1);
        MidletHarness.waitFor(56);
        assertEquals(0, AppTHQpuqu.activeQuest);
        assertEquals(AppTHQpuqu.getString(455), AppTHQpuqu.screenTitle());
        assertEquals("OK", AppTHQpuqu.getLeftCommandLabel());
        MidletHarness.pressOnMap(MidletHarness.SOFT_LEFT, 1);
        MidletHarness.waitFor(12);
        MidletHarness.destroy(midlet);
    }
}
