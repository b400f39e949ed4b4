import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HeroTest {
    // New game saves a new, empty hero record (command 16) and opens the hero's choice: eight
    // pictures, two halves of the four classes, each with its class text in the panel. The hero
    // levels up and trains a stat on the training screen.
    @Test
    public void aNewGameMakesTheHeroRecordWhichLevelsAndTrainsItsStats() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        // With no saved game, Continue is not offered and New game follows More games.
        MidletHarness.press(MidletHarness.DOWN, 1);
        assertEquals("New game", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.FIRE, 1);
        for (int wait = 0; wait < 60 && AppTHQpuqu.currentScreen != 54; wait++) {
            Thread.sleep(100);
        }
        assertEquals(54, AppTHQpuqu.currentScreen);
        RecordStore store = RecordStore.openRecordStore("puqugf", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        PlayerState hero = AppTHQpuqu.player;
        assertEquals(0, hero.level);

        // The picture moves 200 ms after the last move of a choice (choiceMoveTime), on the screen's clock.
        for (int wait = 0; wait < 60 && AppTHQpuqu.getClockTime() - AppTHQpuqu.choiceMoveTime <= 200; wait++) {
            Thread.sleep(100);
        }
        MidletHarness.press(MidletHarness.RIGHT, 1);
        Thread.sleep(250);
        MidletHarness.press(MidletHarness.DOWN, 1);
        assertEquals(5, AppTHQpuqu.questOrClassChoice);
        assertEquals(AppTHQpuqu.getString(261), AppTHQpuqu.heroName(AppTHQpuqu.questOrClassChoice));
        assertEquals(AppTHQpuqu.getString(265), Layer.currentText());

        // Select makes the hero, at level 1, and opens the map. Enough experience for levels 1 and 2
        // (table 14) gives level 3 and 4 skill points a level.
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(16);
        hero = AppTHQpuqu.player;

        // The hero knows and has equipped its class's first spell (class 1: spell 1), and casts it
        // in its first battle: the left soft key opens the spells, where it reads OK and casts the
        // chosen one.
        assertEquals(1L << 1, hero.equippedSpells);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.setUpEnemy((byte) 4, (byte) 1, false);
            AppTHQpuqu.gameMode = 0;
            AppTHQpuqu.navigate(42);
        }
        for (int wait = 0; wait < 600 && (AppTHQpuqu.currentScreen != 60 || AppTHQpuqu.turnState != 0); wait++, Thread.sleep(100)) {
            MidletHarness.readOk();
        }
        AppTHQpuqu.players[0].mana[1] = 10;
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        MidletHarness.waitFor(70);
        assertEquals("OK", AppTHQpuqu.getLeftCommandLabel());
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(10 - 4, AppTHQpuqu.players[0].mana[1]);
        assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
        MidletHarness.readOkUntil(16);

        synchronized (AppTHQpuqu.lock) {
            hero.addExperience(AppTHQpuqu.levelThreshold(2), false);
            assertTrue(AppTHQpuqu.canLevelUp());
            AppTHQpuqu.advanceLevel();
            assertFalse(AppTHQpuqu.canLevelUp());
            // The map after a battle shows the level up first: the stats, each with its price.
            AppTHQpuqu.navigate(85);
        }
        assertEquals(3, hero.level);
        assertEquals(8, hero.skillPoints);
        // Levels 2 and 3 teach class 1 spells 5 and 9.
        assertEquals(1L << 1 | 1L << 5 | 1L << 9, hero.spellBook);
        MidletHarness.waitFor(17);
        assertEquals(AppTHQpuqu.getString(268), AppTHQpuqu.getChoiceLabel(0));
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(16);

        // The hero from the game menu: its training raises a stat with skill points (right) or,
        // with the left soft key, for gold at the training price.
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(8);
        for (int row = 0; row < 5 && AppTHQpuqu.getMenuItem(AppTHQpuqu.getCurrentChoice()) != 27; row++) {
            MidletHarness.press(MidletHarness.DOWN, 1);
        }
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(7);
        assertEquals("Training", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        int stat = hero.stats[0];
        int gold = hero.gold;
        // The gold for the point after the next, at the training price.
        hero.addGold(AppTHQpuqu.getTrainingCost(0, stat + 1), false);
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(18);
        // Its rows are the seven stats; the text panel shows the first one's text, not the hero's.
        assertEquals(AppTHQpuqu.getString(202), Layer.currentText());
        assertEquals(AppTHQpuqu.getString(274), AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getChoiceCount() - 1));
        MidletHarness.press(MidletHarness.RIGHT, 1);
        assertEquals(stat + 1, hero.stats[0]);
        assertEquals(8 - AppTHQpuqu.statPointCost(0), hero.skillPoints);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals(stat + 2, hero.stats[0]);
        assertEquals(gold, hero.gold);
        MidletHarness.press(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.waitFor(7);
        MidletHarness.destroy(midlet);
    }

}
