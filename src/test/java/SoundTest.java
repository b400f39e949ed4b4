import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    // A sound that a screen queues plays on the program's channel, stops when the sound is switched
    // off in the options and resumes when it is switched on again.
    @Test
    public void aQueuedSoundPlaysStopsWithItsChannelAndResumes() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        // The loading screen after the splash has read the sounds.
        AppTHQpuqu.queueTimedEvent(0, 100, 1000);
        AppTHQpuqu.tick();
        SoundChannel channel = AppTHQpuqu.soundChannels[0];
        assertEquals(0, channel.track.id);
        // isFinished tells whether the channel's player is started.
        assertTrue(channel.isFinished());
        AppTHQpuqu.setAllLayers(false);
        AppTHQpuqu.tick();
        assertFalse(channel.isFinished());
        AppTHQpuqu.setAllLayers(true);
        assertTrue(channel.isFinished());
        MidletHarness.destroy(midlet);
    }
}
