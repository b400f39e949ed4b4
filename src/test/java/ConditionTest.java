import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConditionTest {
    // Conditions 60-63 hold while the board's cursor (row << 3 | column) can move one cell left,
    // right, up or down; 128 negates a condition.
    @Test
    public void theDirectionConditionsFollowTheBoardsEdges() {
        AppTHQpuqu.mapSize = 0;
        assertFalse(AppTHQpuqu.checkCondition(60));
        assertTrue(AppTHQpuqu.checkCondition(61));
        assertFalse(AppTHQpuqu.checkCondition(62));
        assertTrue(AppTHQpuqu.checkCondition(63));
        AppTHQpuqu.mapSize = 63;
        assertTrue(AppTHQpuqu.checkCondition(60));
        assertFalse(AppTHQpuqu.checkCondition(128 | 60));
        assertFalse(AppTHQpuqu.checkCondition(61));
        assertTrue(AppTHQpuqu.checkCondition(62));
        assertFalse(AppTHQpuqu.checkCondition(63));
    }

    // Condition 12, like 68, holds while the hero holds no quest.
    @Test
    public void theEmptyHandConditionCountsTheQuestsHeld() {
        AppTHQpuqu.bonusIndex = 0;
        assertTrue(AppTHQpuqu.checkCondition(12));
        AppTHQpuqu.bonusIndex = 2;
        assertFalse(AppTHQpuqu.checkCondition(12));
        assertFalse(AppTHQpuqu.checkCondition(68));
    }
}
