import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaptureTest {
    // An enemy (kind 6, met before; it knows spell 2) waits on the link from place 0 to place 1; the
    // hero knows spell 1 and is past the tutorial.
    @Test
    public void anEnemyOnTheWayIsCapturedAndItsSpellLearntAndEquipped() throws Exception {
        AppTHQpuqu midlet = MidletHarness.continueWithHero(1L << 1);
        synchronized (AppTHQpuqu.lock) {
            AppTHQpuqu.setUpEnemy((byte) 6, (byte) 1, true);
            AppTHQpuqu.tutorialStage = 3;
            for (int slot = 0; slot < 4; slot++) {
                if (AppTHQpuqu.linkTargets[slot] == 1) AppTHQpuqu.setLinkOpen(slot, true);
            }
        }

        // Select towards place 1: the hero is stopped halfway and meets the enemy (screen 15).
        for (int tries = 0; tries < 10 && AppTHQpuqu.targetPlace != 1; tries++) {
            MidletHarness.press(MidletHarness.RIGHT, 1);
        }
        MidletHarness.press(MidletHarness.FIRE, 1);
        MidletHarness.waitFor(15);
        assertEquals(6, AppTHQpuqu.opponent.kind);
        assertEquals("Capture", AppTHQpuqu.getChoiceLabel(1));

        // Capture: the capture battle; on the hero's turn every line of spell 2 (colour 2) is full.
        MidletHarness.press(MidletHarness.DOWN, 1);
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(3, AppTHQpuqu.gameMode);
        assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[0].mana[2] = 30));
        MidletHarness.readOkUntil(16);
        // The enemy is beaten: its link closes, so the way is free.
        assertFalse(AppTHQpuqu.isLinkOpen(0, 1));
        assertEquals(1L << 1 | 1L << 2, AppTHQpuqu.player.spellBook);
        assertEquals(1L << 2, AppTHQpuqu.player.equippedSpells);
        MidletHarness.destroy(midlet);
    }
}
