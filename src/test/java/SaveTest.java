/*
 * Saves a hero into the "puqugf" record, wipes the in-memory hero, reads the record back, and
 * checks that the fields come back unchanged. It also checks that the game now counts as one to
 * continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    // A hero written to "puqugf" is read back as it was saved, and then counts as a game to continue.
    @Test
    public void aSavedHeroIsReadBackFromTheGameStore() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        synchronized (AppTHQpuqu.lock) {
            // The start found no saved game.
            assertFalse(AppTHQpuqu.hasUnfinishedGame());
            AppTHQpuqu.openLinks = new byte[4][3];
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.player.init("Ayla", (byte) 2, true, (byte) 7);
            AppTHQpuqu.player.addGold(1234, false);
            AppTHQpuqu.player.knownSkills = 1L << 25;
            AppTHQpuqu.hasHero = true;
            AppTHQpuqu.saveRecord("puqugf");

            // The player state is made fresh and the compressed data cleared before the load, so
            // the asserted name, kind, level, gold and skills can only come from the stored
            // record.
            AppTHQpuqu.newPlayerState();
            AppTHQpuqu.clearCompressed();
            AppTHQpuqu.loadRecord("puqugf");
        }
        assertTrue(AppTHQpuqu.hasUnfinishedGame());
        PlayerState hero = AppTHQpuqu.player;
        assertEquals("Ayla", hero.name);
        assertEquals(2, hero.kind);
        assertEquals(7, hero.level);
        assertEquals(1234, hero.gold);
        assertEquals(1L << 25, hero.knownSkills);
        MidletHarness.destroy(midlet);
    }
}
