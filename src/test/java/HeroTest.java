import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HeroTest {
    private static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            MidletHarness.key(keyCode);
            Thread.sleep(150);
        }
    }

    // New game saves a new, empty hero record (command 16) and opens the hero's choice: eight
    // pictures, two halves of the four classes, each with its class text in the panel.
    @Test
    public void aNewGameMakesTheHeroRecordWhichLevelsAndTrainsItsStats() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        press(MidletHarness.SOFT_LEFT, 1);
        // With no saved game, Continue is not offered and New game is the first row.
        assertEquals("New game", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        press(MidletHarness.FIRE, 1);
        for (int wait = 0; wait < 60 && AppTHQpuqu.currentScreen != 54; wait++) {
            Thread.sleep(100);
        }
        assertEquals(54, AppTHQpuqu.currentScreen);
        RecordStore store = RecordStore.openRecordStore("puqugf", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        PlayerState hero = AppTHQpuqu.player;
        assertEquals(0, hero.level);

        // The picture moves 200 ms after the last move of a choice (menuAnimY), on the screen's clock.
        for (int wait = 0; wait < 60 && AppTHQpuqu.getClockTime() - AppTHQpuqu.menuAnimY <= 200; wait++) {
            Thread.sleep(100);
        }
        press(MidletHarness.RIGHT, 1);
        Thread.sleep(250);
        press(MidletHarness.DOWN, 1);
        assertEquals(5, AppTHQpuqu.extraChoice);
        assertEquals(AppTHQpuqu.getString(261), AppTHQpuqu.tileLabel(AppTHQpuqu.extraChoice));
        assertEquals(AppTHQpuqu.getString(265), Layer.currentText());

        // Enough experience for levels 0 to 2 (table 14) gives level 3 and 4 skill points a level.
        hero.addExperience(AppTHQpuqu.levelThreshold(2), false);
        assertTrue(AppTHQpuqu.canLevelUp());
        AppTHQpuqu.advanceLevel();
        assertEquals(3, hero.level);
        assertEquals(12, hero.skillPoints);
        assertFalse(AppTHQpuqu.canLevelUp());

        // A point of a stat costs the class's skill points, or gold at the training price.
        AppTHQpuqu.slotChoice = 0;
        AppTHQpuqu.adjustCash(true, true, 1);
        assertEquals(1, hero.stats[0]);
        assertEquals(12 - AppTHQpuqu.getClassValue(0), hero.skillPoints);
        hero.addGold(AppTHQpuqu.getTrainingCost(0, hero.stats[0]), false);
        assertTrue(AppTHQpuqu.canAffordSlot());
        AppTHQpuqu.spendOne();
        assertEquals(2, hero.stats[0]);
        assertEquals(0, hero.gold);
        MidletHarness.destroy(midlet);
    }
}
