/**
 * Ramps a sound's volume through five states kept in state. play and setVolume store a goal in
 * value and either apply it at once or start a linear ramp from startVolume; update, called
 * repeatedly, then moves target toward value using AppTHQpuqu.getClockTime. fadeOut ramps toward 0
 * and then stops. interrupt stops at once, but parks a looping sound on a nonzero channel in the
 * suspended state so that resume can replay it when its channel is enabled. applyVolume is only
 * called from setVolumeLevel, which records target and passes on a channel-scaled level.
 */
public abstract class Animator
{
    public SoundDescriptor frame;

    // 0 stopped, 1 rising, 2 holding, 3 falling, 4 suspended
    private int state;

    /**
     * Level last passed to setVolumeLevel, before channel scaling; stop resets it to 0. update
     * compares it with value to tell whether a ramp is still running.
     */
    private int target;

    /**
     * Level the current ramp starts from: play starts ramps at 0, while setVolume and fadeOut
     * start them at the current target.
     */
    private int startVolume;

    /**
     * Clock reading taken when the ramp began.
     */
    private int startTime;

    /**
     * Ramp length in clock units; 0 makes update jump straight to value.
     */
    private int duration;

    /**
     * Goal level that update ramps target toward; fadeOut sets it to 0.
     */
    public int value;

    /**
     * Subclass hooks: createSource and releaseSource manage the underlying source that getSource
     * returns, and play uses a null source as the signal to rebuild it.
     */
    public abstract void createSource();

    public abstract void releaseSource();

    public abstract boolean startPlayback();

    public abstract void applyVolume(int scaled);

    public abstract boolean isStarted();

    public abstract Object getSource();

    public abstract void doStop();

    public final void setTrack(SoundDescriptor newFrame)
    {
        // releaseSource runs only when a frame is being assigned. Passing null just detaches the frame and
        // resets.
        if (newFrame != null) {
            releaseSource();
        }
        frame = newFrame;
        createSource();
    }

    public final void interrupt(boolean flag)
    {
        if (frame == null) {
            return;
        }
        int i;
        // A looping sound on a nonzero channel that is rising, holding or already suspended is
        // parked in state 4 for resume; anything else ends stopped.
        if ((frame.channel != 0) && (frame.looping) && (state != 3) && (state != 0)) {
            i = 4;
        } else {
            i = 0;
        }
        // fadeOut(0) stops playback first and may set state to 0, so the chosen state is written
        // only afterwards.
        fadeOut(0);
        state = i;
    }

    public final void resume()
    {
        if (state == 4 && frame != null)
        {
            // Channels 0, 1 and 2 each have a global enable switch, and a disabled channel stays
            // suspended; any other channel number resumes without a check.
            switch (frame.channel)
            {
            case 0:
                if (!AppTHQpuqu.isEffectsEnabled()) {
                    return;
                }
                break;
            case 1:
                if (!AppTHQpuqu.isMusicEnabled()) {
                    return;
                }
                break;
            case 2:
                if (!AppTHQpuqu.isChannel2Enabled()) {
                    return;
                }
                break;
            }
            // Restarts immediately at the stored goal, which setVolume may have changed while the
            // sound was suspended.
            play(0, value);
        }
    }

    public final void setVolume(int time, int newValue)
    {
        // Already at this level, so no ramp is needed: a goal of 0 counts as stopped and anything
        // else as holding.
        if (target == newValue)
        {
            value = newValue;
            state = (newValue == 0 ? 0 : 2);
            return;
        }
        // While suspended only the goal is recorded. The tween starts when advance resumes it.
        if (state == 4)
        {
            value = newValue;
            return;
        }
        if (time == 0)
        {
            state = 2;
            setVolumeLevel(newValue);
            value = newValue;
        }
        else
        {
            // Example: with target 40, newValue 100 and time 500, update ramps from 40 to 100 over
            // 500 clock units.
            state = 1;
            startVolume = target;
            value = newValue;
            startTime = AppTHQpuqu.getClockTime();
            duration = time;
        }
    }

    public final boolean play(int time, int newValue)
    {
        value = newValue;
        if (getSource() == null) {
            // With no owner, setTrack is rerun to re-acquire one before any value is applied.
            setTrack(frame);
        }
        if (time == 0)
        {
            state = 2;
            setVolumeLevel(newValue);
        }
        else
        {
            // A ramped start begins silent at 0 and rises to newValue.
            state = 1;
            startVolume = 0;
            setVolumeLevel(0);
        }
        boolean bool = tryStart();
        // The start time is read after startPlayback, so time spent starting does not count toward
        // the ramp.
        startTime = AppTHQpuqu.getClockTime();
        duration = time;
        return bool;
    }

    public final boolean tryStart()
    {
        try
        {
            // Any exception thrown while starting is reported as a failed start, false.
            boolean bool = startPlayback();
            return bool;
        }
        catch (Exception e) {}
        return false;
    }

    public final void stop()
    {
        try
        {
            // target is reset before doStop, so it is 0 even if doStop throws.
            target = 0;
            doStop();
            return;
        }
        catch (Exception e) {}
    }

    public final boolean isActive()
    {
        // Active means suspended, or looping in any state other than stopped, or having a source
        // that reports it has started.
        if ((frame != null) && ((state == 4) || ((state != 0) && frame.looping) || ((getSource() != null) && isStarted())))
        {
            return true;
        }
        return false;
    }

    public final void fadeOut(int time)
    {
        if (state == 0) {
            return;
        }
        // Only interrupt sets state 4, and it has already stopped playback, so marking the sound
        // stopped is enough.
        if (state == 4)
        {
            state = 0;
            return;
        }
        // Fading with no time, or from a level that is already 0, is an immediate stop.
        if (time == 0 || target == 0)
        {
            state = 0;
            stop();
        }
        else
        {
            state = 3;
            startVolume = target;
            startTime = AppTHQpuqu.getClockTime();
            duration = time;
            value = 0;
        }
    }

    public final int getVolume()
    {
        if (state == 0) {
            return 0;
        }
        // During a fade-out this reports 0 once more than half the duration has passed; for
        // example, with start 1000 and duration 400 it reports 0 after clock 1200.
        if ((state == 3) && (AppTHQpuqu.getClockTime() > startTime + (duration >> 1))) {
            return 0;
        }
        return frame.volume;
    }

    public final int scaleVolume(int amount)
    {
        // Multiplication happens before the shift, so the result is amount times the channel level
        // divided by 4; for example, amount 100 at level 2 gives 50.
        return amount * AppTHQpuqu.getLevel(frame.channel) >> 2;
    }

    public final void setVolumeLevel(int amount)
    {
        target = amount;
        applyVolume(scaleVolume(amount));
    }

    public final void update()
    {
        // A dirty channel has its current level reapplied so that the new scaling takes effect.
        if (AppTHQpuqu.isDirty(frame.channel))
        {
            setVolumeLevel(target);
        }
        if ((state != 4) && (target != value))
        {
            if (duration == 0)
            {
                setVolumeLevel(value);
            }
            else
            {
                // Linear interpolation with elapsed time capped at duration: for example,
                // startVolume 0, value 100, duration 400 and 100 units elapsed give 25.
                setVolumeLevel(startVolume + (value - startVolume) * AppTHQpuqu.min(AppTHQpuqu.getClockTime() - startTime, duration) / duration);
            }
            // Reaching the goal ends a rise in the holding state, and a finished fade-out stops
            // the source.
            if ((state == 1) && (target == value))
            {
                state = 2;
            }
            if ((state == 3) && (value == 0) && (target == 0))
            {
                state = 0;
                stop();
            }
        }
    }
}
