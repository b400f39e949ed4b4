// Abstract base class for a sound channel.
//
// State machine values:
//   0 = stopped/silent
//   1 = fading in  (volume ramped up by update())
//   2 = playing (at target volume)
//   3 = fading out (volume ramped to zero, then stopped)
//   4 = paused (playback released; resume() restarts it)
public abstract class SoundChannel {

    public SoundDescriptor track;        // sound descriptor
    private int state;      // current state machine value
    private int appliedVolume;    // volume level last written through setVolumeLevel()
    private int startVolume;    // volume at the start of the current fade
    private int startTime;      // time when the current fade began
    private int fadeDuration;   // duration of the current fade
    public int volume;       // volume level the channel is heading to

    // Return the native sound source, or null if none has been created yet.
    public abstract Object getSource();

    // Release the native sound source.
    public abstract void releaseSource();

    // Called by setTrack() after the track reference is updated so the
    // subclass can bind its native sound source.
    public abstract void createSource();

    // Checked by isActive() once a native source exists.
    public abstract boolean isStarted();

    // Stop the native playback.
    public abstract void doStop();

    // Return the current playback position.
    public abstract long getPosition();

    // Start or check native playback; may throw, tryStart() wraps it in try/catch.
    public abstract boolean startPlayback();

    // Write an already scaled volume directly to the native volume control.
    // Contains no state-machine logic—just the raw volume call.
    public abstract void applyVolume(int vol);

    // Bind a new sound descriptor to this channel. The current native source
    // is released first when the new descriptor is non-null.
    public final void setTrack(SoundDescriptor newTrack) {
        if (newTrack != null) {
            releaseSource();           // release the current native source
        }
        track = newTrack;              // rebind to the new sound descriptor
        createSource();             // subclass-specific post-bind work
    }

    // Stop the channel at once. A looping track of non-zero type that is playing
    // or fading in is marked paused (4) so resume() can restart it; otherwise
    // the channel ends up stopped (0).
    // If release is set, the native source is released as well.
    // Skips everything if the track is null (no sound loaded).
    public final void interrupt(boolean release) {
        if (track == null) {
            return;
        }
        int newState = 0;
        // Only a looping track of non-zero type that is sounding is kept as paused; everything
        // else is stopped for good.
        if (track.channel != 0 && track.looping && state != 3 && state != 0) {
            newState = 4;
        }
        // fadeOut(0) sets state to 0 first, so the newState computed above is what stays.
        fadeOut(0);                // stop immediately without a fade
        state = newState;               // paused or stopped
        if (release) {
            releaseSource();           // release the native source
        }
    }

    // Restart a paused channel (state==4) if its sound type is currently enabled.
    public final void resume() {
        if (state != 4) {
            return;
        }
        if (track == null) {
            return;
        }
        int type = track.channel;
        // Each type has its own enable switch; while it is off the channel stays paused and can be
        // resumed later.
        if (type == 2 && !AppTHQpuqu.isChannel2Enabled()) {
            return;
        }
        if (type == 1 && !AppTHQpuqu.isMusicEnabled()) {
            return;
        }
        if (type == 0 && !AppTHQpuqu.isEffectsEnabled()) {
            return;
        }
        // A later call after the switch is turned on can still restart it, as state stays 4.
        play(0, volume);           // restart playback without a fade
    }

    // Set this channel's target volume, with an optional fade.
    // If the level already equals vol, only the state changes: playing (2),
    // or stopped (0) for vol==0.
    // A paused (state==4) channel only records the level for a later resume.
    // Otherwise, if fadeDuration!=0 update() ramps towards vol (state 1);
    // if zero, the level is applied at once (state 2).
    public final void setVolume(int fadeDuration, int vol) {
        // Equal levels skip any fade; a channel that is fading or paused is forced to 2 or 0 here.
        if (appliedVolume == vol) {
            volume = vol;
            state = (vol == 0) ? 0 : 2;
            return;
        }
        if (state == 4) {
            // Records the level that resume() plays at.
            volume = vol;
            return;
        }
        if (fadeDuration != 0) {
            state = 1;
            // The fade starts from the level last written, not from the previous target.
            startVolume = appliedVolume;
            volume = vol;
            startTime = AppTHQpuqu.getClockTime();
            this.fadeDuration = fadeDuration;
        } else {
            state = 2;              // ready to play
            setVolumeLevel(vol);         // write to hardware volume controls
            volume = vol;
        }
    }

    // Play this channel at the given volume, optionally with fade-in.
    // Stores the volume, creates the native source if needed, sets the state
    // to playing or fading in and starts playback.
    // If fadeDuration != 0, playback starts at volume 0 and update() ramps it up.
    // Returns whether the start succeeded.
    public final boolean play(int fadeDuration, int vol) {
        volume = vol;
        if (getSource() == null) {
            // Binding the same track releases any old source first and lets the subclass create a
            // new one.
            setTrack(track);       // create the native source
        }
        if (fadeDuration != 0) {
            state = 1;
            startVolume = 0;
            setVolumeLevel(0);          // silence until fade begins
        } else {
            state = 2;
            setVolumeLevel(vol);         // set desired volume immediately
        }
        boolean started = tryStart();
        // The fade clock starts after the start attempt, so a slow start does not eat into the
        // fade.
        startTime = AppTHQpuqu.getClockTime();
        this.fadeDuration = fadeDuration;
        return started;
    }

    // Call startPlayback() and swallow any exception so callers don't need to
    // handle player-state errors individually.
    public final boolean tryStart() {
        try {
            boolean ready = startPlayback();
            return ready;
        } catch (Exception ignored) {
        }
        return false;
    }

    // Immediately stop this channel: set appliedVolume to 0.
    public final void stop() {
        try {
            // Set before doStop so the level reads 0 even if doStop throws.
            appliedVolume = 0;
            doStop();               // stop native playback
        } catch (Exception ignored) {
        }
    }

    // Return true if this channel has a bound sound and is paused (state==4),
    // is not stopped while its track loops, or has a native source for which
    // isStarted() holds.
    public final boolean isActive() {
        if (track == null) {
            return false;
        }
        if (state == 4) {
            return true;
        }
        if (state != 0 && track.looping) {
            return true;
        }
        if (getSource() != null && isStarted()) {
            return true;
        }
        return false;
    }

    // Begin fading out this channel.
    // If already stopped (state==0), nothing to do.
    // If paused (state==4), mark it stopped immediately.
    // If fadeOutTime != 0 and the level is not 0 yet, starts an asynchronous fade:
    // volume interpolates linearly toward 0 across fadeOutTime, driven by update().
    // When volume reaches 0, update() sets state=0 and calls stop().
    // Otherwise the channel is stopped at once.
    public final void fadeOut(int fadeOutTime) {
        if (state == 0) {
            return;
        }
        if (state == 4) {
            state = 0;          // paused: mark stopped immediately, skip fade and hardware release
            return;
        }
        if (fadeOutTime != 0 && appliedVolume != 0) {
            state = 3;
            startVolume = appliedVolume;
            startTime = AppTHQpuqu.getClockTime();
            fadeDuration = fadeOutTime;
            volume = 0;
        } else {
            state = 0;
            stop();
        }
    }

    // Return the effective output volume for this channel.
    // Returns 0 if stopped, 0 if a fade-out has passed its halfway point,
    // or the track's volume otherwise.
    public final int getVolume() {
        if (state == 0) {
            return 0;
        }
        if (state == 3
                && AppTHQpuqu.getClockTime() > startTime + (
                fadeDuration >> 1)) {
            return 0;          // fade-out past halfway point: treat as muted
        }
        return track.volume;
    }

    // Scale a volume level by the master volume for the track's type.
    // Formula: (volume * level) >> 2
    public final int scaleVolume(int vol) {
        int scaled = vol * AppTHQpuqu.getLevel(track.channel);
        // Example: level 100 with master volume 2 gives 200 >> 2 = 50, so a master value of 4
        // leaves the level unchanged.
        int result = scaled >> 2;
        return result;
    }

    // Write vol to the native volume control, bypassing state-machine logic
    // but applying the master volume.
    // Records the level in appliedVolume.
    // Does NOT modify state -- callers are responsible for their own transitions.
    public final void setVolumeLevel(int vol) {
        appliedVolume = vol;
        applyVolume(scaleVolume(vol));
    }

    // Per-frame update:
    //   1. If required for the track's type, re-send the current level.
    //   2. Paused (state==4): nothing more to do.
    //   3. Else, while the level differs from the target, write the next level:
    //      - fadeDuration==0: the target at once (no interpolation)
    //      - fadeDuration!=0: interpolate from startVolume to volume by elapsed/fadeDuration
    //   4. Post-interpolation state transitions:
    //      - fade-in (state==1) finished when the level reached the target → state=2
    //      - fade-out (state==3) finished when the level reached 0 → state=0 and stop
    public final void update() {
        // Runs even while paused, so the native level follows master-volume changes.
        if (AppTHQpuqu.isDirty(track.channel)) {
            setVolumeLevel(appliedVolume);
        }
        if (state == 4) {
            return;
        }
        if (appliedVolume != volume) {
            if (fadeDuration == 0) {
                setVolumeLevel(volume);     // instantaneous path: write target immediately
            } else {
                int elapsed = AppTHQpuqu.getClockTime() - startTime;
                // Clamping to fadeDuration makes the last step land exactly on the target, so the
                // equality test below ends the fade.
                int clamped = AppTHQpuqu.min(elapsed, fadeDuration);
                int range = volume - startVolume;
                elapsed = clamped * range;
                // Example: from 0 to 80 over 400 ms, after 100 ms gives 100 * 80 / 400 = 20.
                elapsed /= fadeDuration;
                int base = startVolume;
                range = elapsed + base;
                setVolumeLevel(range);         // interpolation path: apply current frame's volume
            }
            if (state == 1 && appliedVolume == volume) {
                state = 2;                  // fade-in complete: now playing at target
            }
            if (state == 3) {
                // Reached only when the interpolation has written 0, as fadeOut set the target to
                // 0.
                if (volume == 0) {
                    if (appliedVolume == 0) {
                        state = 0;          // fade-out complete: fully silent
                        stop();
                    }
                }
            }
        }
    }
}
