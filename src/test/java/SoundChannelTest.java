import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundChannelTest {
    // A looping sound plays through MicroEmulator's player, keeps sounding in the first half of a
    // fade-out and is stopped once the fade has run its course; a paused one resumes.
    @Test
    public void aLoopingSoundPlaysFadesOutAndStops() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        SoundDescriptor tune = AppTHQpuqu.tracks[0];
        SoundChannel channel = new MediaSoundChannel();
        channel.setTrack(tune);
        assertTrue(channel.play(0, 100));
        // isStarted tells whether the player is started.
        assertTrue(channel.isStarted());
        assertTrue(channel.isActive());

        channel.fadeOut(400);
        channel.update();
        assertEquals(tune.volume, channel.getVolume());
        assertTrue(channel.isStarted());
        // The game's clock moves on with its frames.
        Thread.sleep(600);
        channel.update();
        assertEquals(0, channel.getVolume());
        assertFalse(channel.isActive());
        assertFalse(channel.isStarted());

        // A fade-out that starts while the level is still 0 stops the sound, and a level set while
        // the sound is paused is the one it resumes at.
        channel.play(400, 100);
        channel.fadeOut(400);
        Thread.sleep(600);
        channel.update();
        assertFalse(channel.isActive());

        channel.play(0, 100);
        channel.interrupt(false);
        channel.setVolume(0, 50);
        channel.resume();
        assertEquals(50, channel.volume);
        MidletHarness.destroy(midlet);
    }
}
