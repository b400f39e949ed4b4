import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class TutorialTest {
    // Each battle's start is a step of the tutorial (hint event 0): in a new hero's first two
    // battles the turn stays with the hero, from the third on the enemy takes its turns. A waiting
    // hint shows over the board (screen 78, drawHintScreen): its text in a white box; the first battle
    // hints the hero's move at once.
    @Test
    public void fromTheThirdBattleOnTheEnemyTakesTurns() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.newHero(1);
        AppTHQpuqu.hasHero = true;
        for (int battle = 1; battle <= 3; battle++) {
            synchronized (AppTHQpuqu.lock) {
                AppTHQpuqu.setUpEnemy((byte) 4, (byte) 3, false);
                AppTHQpuqu.gameMode = 0;
                AppTHQpuqu.navigate(42);
            }
            if (battle == 1) {
                MidletHarness.waitFor(78);
                BufferedImage shot = MidletHarness.screenshot();
                assertEquals(0xFFFFFF, shot.getRGB(66, 95) & 0xFFFFFF);
                int text = 0;
                for (int y = 78; y < 110; y++) {
                    for (int x = 66; x < 110; x++) {
                        text += (shot.getRGB(x, y) & 0xFFFFFF) == 0x444444 ? 1 : 0;
                    }
                }
                assertTrue(text > 0);
                // Once the hints are read, the hero's first move is hinted at once: a white square
                // (frame 31) bouncing over the gap between the gem to move and the one to swap it
                // with (right or down) always covers 5 x 8 pixels there, the gap's column or row
                // among them; the start's floating lines may cross it for a while.
                boolean hinted = false;
                for (int wait = 0; wait < 100 && !hinted; wait++, Thread.sleep(100)) {
                    MidletHarness.readOk();
                    if (AppTHQpuqu.currentScreen == 60 && !AppTHQpuqu.hasWaitingHint()) {
                        int[] move = AppTHQpuqu.moveCandidates[AppTHQpuqu.currentMoveIndex()];
                        boolean right = move[2] == 2;
                        int x = 20 + (move[0] & 7) * 17 + (right ? 15 : 3);
                        int y = 58 + (move[0] >> 3) * 17 + (right ? 3 : 15);
                        shot = MidletHarness.screenshot();
                        int white = 0;
                        for (int dy = 0; dy < (right ? 8 : 5); dy++) {
                            for (int dx = 0; dx < (right ? 5 : 8); dx++) {
                                white += (shot.getRGB(x + dx, y + dy) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
                            }
                        }
                        hinted = white == 40;
                    }
                }
                assertTrue(hinted);
            }
            assertTrue(MidletHarness.endHeroMove(() -> { }));
            assertEquals(battle, AppTHQpuqu.tutorialStage);
            boolean enemyMoved = false;
            for (int wait = 0; wait < 60 && !enemyMoved; wait++, Thread.sleep(50)) {
                MidletHarness.readOk();
                enemyMoved = AppTHQpuqu.turnState == 1;
            }
            assertEquals(battle == 3, enemyMoved);
            assertTrue(MidletHarness.endHeroMove(() -> AppTHQpuqu.players[1].health = 0));
            MidletHarness.readOkUntil(16);
        }
        MidletHarness.destroy(midlet);
    }
}
