import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class WorldTest {
    // Waits for the hero to walk until a screen opens, choosing the place with the key again while
    // the map still throttles the keys.
    private static void travel(int direction, byte place, int screen) throws InterruptedException {
        for (int tries = 0; tries < 10 && AppTHQpuqu.targetPlace != place; tries++) {
            MidletHarness.pressOnMap(direction, 1);
        }
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        for (int wait = 0; wait < 50 && AppTHQpuqu.currentScreen != screen; wait++) {
            Thread.sleep(100);
        }
        assertEquals(screen, AppTHQpuqu.currentScreen);
        assertEquals(place, AppTHQpuqu.player.location);
    }

    // The story quest begins at place 0, its bandit waits at place 1, and place 0 rewards it; the
    // hero knows two spells.
    @Test
    public void aQuestIsTakenItsBattleWonAndItsRewardGivenAndASpellEquippedAndASkillMadeActiveAndACaptureOffered() throws Exception {
        AppTHQpuqu midlet = MidletHarness.continueWithHero(1L << 1 | 1L << 3);

        // Select at place 0 takes the quest and shows its first two lines.
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(104, AppTHQpuqu.currentScreen);
        assertEquals(1, AppTHQpuqu.questCount());
        MidletHarness.pressOnMap(MidletHarness.FIRE, 2);
        assertEquals(16, AppTHQpuqu.currentScreen);

        // At place 1 the bandit speaks, then the battle against him is loaded.
        travel(MidletHarness.RIGHT, (byte) 1, 105);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(42, AppTHQpuqu.currentScreen);
        assertEquals(0, AppTHQpuqu.gameMode);
        assertEquals(4, AppTHQpuqu.opponent.kind);

        // The battle is fought: on the hero's turn the bandit is left with no health and the move
        // ends (route 148), so the won battle's own end moves the quest on and leads back to the map.
        // The tutorial's hints and the rewards wait behind OK, read here by its command (slot 0).
        assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
        MidletHarness.readOkUntil(16);
        // After this walk down the map the hero from the game menu shows its details above its list:
        // their panel covers the background; back and Continue return to the map.
        MidletHarness.pressOnMap(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.pressOnMap(MidletHarness.DOWN, 1);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(7, AppTHQpuqu.currentScreen);
        BufferedImage shot = MidletHarness.screenshot();
        assertNotEquals(shot.getRGB(170, 150), shot.getRGB(100, 90));
        MidletHarness.pressOnMap(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.pressOnMap(MidletHarness.DOWN, 1);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(16, AppTHQpuqu.currentScreen);
        int experience = AppTHQpuqu.player.experience;
        int gold = AppTHQpuqu.player.gold;
        assertTrue(experience > 0);
        travel(MidletHarness.LEFT, (byte) 0, 106);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(16, AppTHQpuqu.currentScreen);
        assertEquals(0, AppTHQpuqu.questCount());
        assertTrue(AppTHQpuqu.isQuestDone(0));
        assertEquals(experience + 100, AppTHQpuqu.player.experience);
        assertEquals(gold + 50, AppTHQpuqu.player.gold);

        // The hero's spell list: select equips the chosen spell, the left soft key takes it off. The
        // game menu keeps its choice (Continue).
        MidletHarness.pressOnMap(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.pressOnMap(MidletHarness.UP, 1);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(7, AppTHQpuqu.currentScreen);
        MidletHarness.pressOnMap(MidletHarness.DOWN, 2);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(13, AppTHQpuqu.currentScreen);
        // The reward's level 2 taught and equipped the class's spells 2 and 6.
        assertEquals("Spell 4", AppTHQpuqu.getChoiceLabel(2));
        MidletHarness.pressOnMap(MidletHarness.DOWN, 2);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(1L << 2 | 1L << 3 | 1L << 6, AppTHQpuqu.player.equippedSpells);
        MidletHarness.pressOnMap(MidletHarness.SOFT_LEFT, 1);
        assertEquals(1L << 2 | 1L << 6, AppTHQpuqu.player.equippedSpells);

        // The skill list: select makes the chosen skill active, the left soft key takes it off.
        AppTHQpuqu.player.knownSkills = 1L << 2 | 1L << 5;
        MidletHarness.pressOnMap(MidletHarness.SOFT_RIGHT, 1);
        MidletHarness.pressOnMap(MidletHarness.UP, 1);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(14, AppTHQpuqu.currentScreen);
        MidletHarness.pressOnMap(MidletHarness.DOWN, 1);
        MidletHarness.pressOnMap(MidletHarness.FIRE, 1);
        assertEquals(1L << 5, AppTHQpuqu.player.activeSkillMask);
        MidletHarness.pressOnMap(MidletHarness.SOFT_LEFT, 1);
        assertEquals(0L, AppTHQpuqu.player.activeSkillMask);

        // After the tutorial's battles (tutorialStage past 2) a met enemy whose spell (kind 8 teaches
        // spell 4) the hero does not know offers a capture.
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.setUpEnemy((byte) 8, (byte) 1, true);
            assertEquals(2, midlet.encounterChoiceCount());
            AppTHQpuqu.tutorialStage = 3;
            assertEquals(3, midlet.encounterChoiceCount());
            AppTHQpuqu.player.setSpellOwned(4, true);
            assertEquals(2, midlet.encounterChoiceCount());
        }
        MidletHarness.destroy(midlet);
    }
}
