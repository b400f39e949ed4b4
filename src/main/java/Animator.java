public abstract class Animator
{
    public AnimationFrame frame;

    // 0 stopped, 1 rising, 2 holding, 3 falling, 4 suspended
    private int state;

    private int target;

    private int startValue;

    private int startTime;

    private int duration;

    public int value;

    public abstract void onReset();

    public abstract void onEnd();

    public abstract boolean checkCondition();

    public abstract void applyValue(int scaled);

    public abstract boolean canRun();

    public abstract Object getOwner();

    public abstract void onStart();

    public final void setFrame(AnimationFrame newFrame)
    {
        // onEnd runs only when a frame is being assigned. Passing null just detaches the frame and
        // resets.
        if (newFrame != null) {
            onEnd();
        }
        frame = newFrame;
        onReset();
    }

    public final void restart(boolean flag)
    {
        if (frame == null) {
            return;
        }
        int i;
        // A looping frame with a nonzero category that is still rising or holding is suspended
        // rather than dropped. This lets advance resume it later.
        if ((frame.category != 0) && (frame.looping) && (state != 3) && (state != 0)) {
            i = 4;
        } else {
            i = 0;
        }
        cancel(0);
        state = i;
    }

    public final void advance()
    {
        if (state == 4 && frame != null)
        {
            switch (frame.category)
            {
            case 0:
                if (!AppMain.canPlayType0()) {
                    return;
                }
                break;
            case 1:
                if (!AppMain.canPlayType1()) {
                    return;
                }
                break;
            case 2:
                if (!AppMain.canPlayType2()) {
                    return;
                }
                break;
            }
            startTween(0, value);
        }
    }

    public final void setTarget(int time, int newValue)
    {
        // When the value already matches the target there is no tween. The state settles to
        // stopped for 0 and holding otherwise.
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
            setValue(newValue);
            value = newValue;
        }
        else
        {
            state = 1;
            // The tween starts from the current applied level and runs toward value.
            startValue = target;
            value = newValue;
            startTime = AppMain.currentTime();
            duration = time;
        }
    }

    public final boolean startTween(int time, int newValue)
    {
        value = newValue;
        if (getOwner() == null) {
            // With no owner, setFrame is rerun to re-acquire one before any value is applied.
            setFrame(frame);
        }
        if (time == 0)
        {
            state = 2;
            setValue(newValue);
        }
        else
        {
            state = 1;
            startValue = 0;
            setValue(0);
        }
        boolean bool = isReady();
        startTime = AppMain.currentTime();
        duration = time;
        return bool;
    }

    public final boolean isReady()
    {
        // A failure in the condition check is reported as not ready, so the caller's tween still
        // starts.
        try
        {
            boolean bool = checkCondition();
            return bool;
        }
        catch (Exception e) {}
        return false;
    }

    public final void stop()
    {
        try
        {
            target = 0;
            onStart();
            return;
        }
        catch (Exception e) {}
    }

    public final boolean isActive()
    {
        if ((frame != null) && ((state == 4) || ((state != 0) && frame.looping) || ((getOwner() != null) && canRun())))
        {
            return true;
        }
        return false;
    }

    public final void cancel(int time)
    {
        if (state == 0) {
            return;
        }
        if (state == 4)
        {
            state = 0;
            return;
        }
        if (time == 0 || target == 0)
        {
            state = 0;
            stop();
        }
        else
        {
            state = 3;
            startValue = target;
            startTime = AppMain.currentTime();
            duration = time;
            value = 0;
        }
    }

    public final int getLevel()
    {
        if (state == 0) {
            return 0;
        }
        // In the second half of a fade-out the level already reads as 0.
        if ((state == 3) && (AppMain.currentTime() > startTime + (duration >> 1))) {
            return 0;
        }
        return frame.level;
    }

    public final int toScaled(int amount)
    {
        // Scale factors are in quarters, so a factor of 4 leaves the amount unchanged.
        return amount * AppMain.scaleFor(frame.category) >> 2;
    }

    public final void setValue(int amount)
    {
        target = amount;
        applyValue(toScaled(amount));
    }

    public final void update()
    {
        // When the category scale changes, the current target is applied again so the output
        // follows the new scale.
        if (AppMain.scaleChanged(frame.category))
        {
            setValue(target);
        }
        if ((state != 4) && (target != value))
        {
            if (duration == 0)
            {
                setValue(value);
            }
            else
            {
                // This interpolates linearly, with clamp keeping the elapsed time within duration
                // so the value stops at its end point.
                setValue(startValue + (value - startValue) * AppMain.clamp(AppMain.currentTime() - startTime, duration) / duration);
            }
            if ((state == 1) && (target == value))
            {
                state = 2;
            }
            // A fade-out completes only once the applied target reaches 0. At that point the
            // animator is stopped.
            if ((state == 3) && (value == 0) && (target == 0))
            {
                state = 0;
                stop();
            }
        }
    }
}
