import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BattleTest {
    // The hero plays a move the board offers (the moves the computer and the hint use) with the
    // keys: the line is taken, the board is full again, and the line's gems went to the hero or
    // hit the enemy; the hero's health is untouched. The board shows its gems in their colours.
    @Test
    public void aSwapWithTheKeysTakesALineRefillsTheBoardAndGivesItsEffect() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.startBattle();
        MidletHarness.waitFor(60);
        assertEquals(0, AppTHQpuqu.turnState);
        // The best move whose line is of gems with an effect (not wildcards alone).
        int best = 0;
        while (AppTHQpuqu.moveCandidates[best][3] > 7 && AppTHQpuqu.moveCandidates[best][3] != 16) {
            best++;
        }
        int[] move = AppTHQpuqu.moveCandidates[best].clone();
        for (int step = 0; step < 30 && AppTHQpuqu.cursorCell != move[0]; step++) {
            int cursor = AppTHQpuqu.cursorCell;
            MidletHarness.press((move[0] & 7) > (cursor & 7) ? MidletHarness.RIGHT : (move[0] & 7) < (cursor & 7) ? MidletHarness.LEFT
                    : move[0] > cursor ? MidletHarness.DOWN : MidletHarness.UP, 1);
        }
        // Fire held over several frames, as a person presses it, chooses the gem once.
        MidletHarness.display().keyPressed(MidletHarness.FIRE);
        for (int wait = 0; wait < 10; wait++, Thread.sleep(50)) {
            assertTrue(wait < 3 || AppTHQpuqu.currentScreen == 62);
        }
        MidletHarness.display().keyReleased(MidletHarness.FIRE);
        MidletHarness.sync();
        MidletHarness.press(move[2] == 2 ? MidletHarness.RIGHT : MidletHarness.DOWN, 1);
        MidletHarness.waitFor(64);
        for (int wait = 0; wait < 300 && AppTHQpuqu.currentScreen == 64; wait++) {
            Thread.sleep(20);
        }
        synchronized (AppTHQpuqu.lock) {
            for (int cell = 0; cell < 64; cell++) {
                assertTrue((AppTHQpuqu.board[cell] & 31) != 0);
            }
            PlayerState hero = AppTHQpuqu.players[0];
            PlayerState enemy = AppTHQpuqu.players[1];
            int type = move[3];
            if (type >= 1 && type <= 4) {
                assertTrue(hero.mana[type - 1] >= 3);
            } else if (type == 7 || type == 16) {
                assertTrue(enemy.health < enemy.maxHealth);
            } else {
                assertTrue((type == 5 ? hero.experience : hero.gold) >= 3);
            }
            assertEquals(hero.maxHealth, hero.health);
        }
        // Each gem type is a square of its own colour (frame 18's cells), drawn again whenever the
        // board's layer is (a new turn clears it): its cells (8 x 8 at 17 px from 20, 58) show the
        // kinds a line is made of.
        Thread.sleep(500);
        BufferedImage shot = MidletHarness.screenshot();
        Set<Integer> colours = new HashSet<Integer>();
        for (int cell = 0; cell < 64; cell++) {
            int colour = shot.getRGB(20 + (cell & 7) * 17 + 8, 58 + (cell >> 3) * 17 + 8) & 0xFFFFFF;
            assertTrue("cell " + cell + " shows the board's black", colour != 0);
            colours.add(colour);
        }
        assertTrue(colours.size() > 4);
        MidletHarness.destroy(midlet);
    }
}
