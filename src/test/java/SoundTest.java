import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {
    // A sound that a screen queues plays on the program's channel, stops when the sound is switched
    // off in the options and resumes when it is switched on again.
    @Test
    public void aQueuedSoundPlaysStopsWithItsChannelAndResumes() throws Exception {
        MidletHarness.boot(new FileInputStream("AppTHQpuqu.jad"), 176, 208);
        RecordStore store = RecordStore.openRecordStore("puqula", true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        AppTHQpuqu midlet = MidletHarness.start(AppTHQpuqu.class);
        AppTHQpuqu.timeStart -= 12000;
        for (int wait = 0; wait < 150 && AppTHQpuqu.currentScreen != 4; wait++) {
            Thread.sleep(100);
        }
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
