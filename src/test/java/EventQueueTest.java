/*
 * Checks that a stop marker queued after a music stop makes cancelSupersededEvents clear that
 * earlier event.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventQueueTest {
    @Test
    public void aStopMarkerClearsEveryEarlierEvent() {
        // Resets the count so both queued events land in the queue's first slots.
        AppTHQpuqu.eventCount = 0;
        AppTHQpuqu.queueMusicStop(3);
        AppTHQpuqu.queueStopMarker();
        AppTHQpuqu.cancelSupersededEvents();
        assertEquals(0, AppTHQpuqu.eventQueue[0]);
        assertEquals(0x7FC00000, AppTHQpuqu.eventQueue[1]);
    }
}
