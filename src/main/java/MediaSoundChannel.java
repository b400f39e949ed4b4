/*
 * Plays one sound track through a media Player: createSource builds and prefetches the player from
 * the track's in-memory bytes, and the other methods rewind, start, stop, query and set volume on
 * that stored player. Player events arrive in playerUpdate, which restarts the track's channel
 * when the audio device becomes available again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaSoundChannel extends SoundChannel implements PlayerListener {
    private Player player;

    public final void createSource() {
        // track must be set before this is called, because the resource bytes are looked up
        // through track.parentId.
        byte[] data = (byte[]) AppTHQpuqu.trackData[track.parentId];
        // The player stays local until creation succeeds, so if createPlayer or addPlayerListener
        // throws, the field keeps its previous value.
        Player created;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            created = Manager.createPlayer(bais, track.getContentType());
            created.addPlayerListener(this);
            MediaSoundChannel.realizeAndPrefetch(created, track.looping);
            bais.close();
        } catch (Exception e) {
            return;
        }
        player = created;
    }

    public final void releaseSource() {
        if (player != null) {
            // State 0 is Player.CLOSED, so an already closed player is neither closed again nor
            // cleared.
            if (player.getState() != 0) {
                player.close();
                player = null;
            }
        }
    }

    public final Object getSource() {
        return player;
    }

    /**
     * Requires a stored player; with none this throws NullPointerException.
     */
    public final long getPosition() {
        return player.getMediaTime();
    }

    public final boolean startPlayback() {
        try {
            // Rewinding first makes each start play from the beginning; false if either call
            // throws.
            player.setMediaTime(0);
            player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void doStop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void applyVolume(int level) {
        // 100 is Player.UNREALIZED, where controls cannot be fetched.
        if (player.getState() != 100) {
            Control controls;
            if ((controls = ((Controllable) player).getControl("VolumeControl")) != null) {
                ((VolumeControl) controls).setLevel(level);
            }
        }
    }

    public final boolean isStarted() {
        // 400 is Player.STARTED.
        return player.getState() == 400;
    }

    public final void playerUpdate(Player eventPlayer, String event, Object eventData) {
        if ("deviceAvailable".equals(event)) {
            AppTHQpuqu.restartChannel(track.channel);
        } else if ("deviceUnavailable".equals(event)) {
        }
    }

    private static void realizeAndPrefetch(Player player, boolean loop) {
        // -1 loops indefinitely; the count is set before realizing.
        player.setLoopCount(loop ? -1 : 1);

        // Realize or prefetch failures are swallowed, so createSource still stores the player.
        try {
            player.realize();
            player.prefetch();
        } catch (Exception e) {
        }
    }
}
