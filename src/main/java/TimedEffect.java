/*
 * Keeps a fixed pool of up to 20 timed visual effects that are spawned by type, aged each frame
 * and drawn by slot. Spawn factories call acquire, which fills the next free pool entry and
 * records its kind. advanceTime adds the elapsed time to each live entry's age, removes entries
 * past their type's lifetime and runs per-type behavior. drawAll renders entries whose kind
 * matches the requested slot inside a fixed clip. Live entries occupy pool[0..count), each with a
 * packed index equal to its array position, and ensurePool must run before any spawn or tick.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pooled timed effect with type-dispatched behavior.
 *
 * Packed state layout: [age:16 | index:8 | type:8].
 * {@link #getType()} reads the low byte, {@link #setType(int)} writes it,
 * {@link #getAge()} reads the high 16 bits unmasked, {@link #setAge(int)} preserves
 * the low 16 bits.
 */
public final class TimedEffect {
    /**
     * Built once by ensurePool, then reused across later ensurePool calls.
     */
    private static TimedEffect[] pool = null;
    private static int count = 0;
    /**
     * Time from the previous advanceTime call; starts at 0, so the first delta equals the full
     * curTime.
     */
    private static int lastTime;
    private static int seed;

    /**
     * A render that sets this during drawAll triggers onPendingSlot after the pass.
     */
    public static int flashSide = -1;

    private static final int MAX = 20;

    private static int mix(int value) {
        // The final mask clears the sign bit, so the result is non-negative and the remainder in
        // nextRandom stays below a positive max.
        return (((value ^ 0xdeece66d) * 0xdeece66d + 11) & 0x7fffffff);
    }

    /** Seeds the internal pseudo-random generator. */
    public static final void setSeed(int newSeed) {
        seed = newSeed;
    }

    /** Generate a random int in [0..max). Advances the internal seed. */
    public static final int nextRandom(int max) {
        return mix(++seed) % max;
    }

    // ---------------------------------------------------------------------
    // Public spawn factories: each spawns one effect of a given type.
    // ---------------------------------------------------------------------

    public static final void spawnBurst(int x1, int y1, int x2, int y2, int c1, int max) {
        // Both points are scaled and c1 is halved into width, e.g. c1 10 gives width 5; max is
        // stored in variant and the kind is 0.
        acquire(2,
            AppTHQpuqu.scale(x1), AppTHQpuqu.scale(y1),
            AppTHQpuqu.scale(x2), AppTHQpuqu.scale(y2),
            (c1 * 1) >> 1, max, 0);
    }

    public static final void spawnRain(int x, int y, int c1, int num) {
        // Unlike the other factories, x and y are stored unscaled, and height takes
        // AppTHQpuqu.randomInt(9999).
        acquire(3, x, y, (c1 * 1) >> 1, num,
            AppTHQpuqu.randomInt(9999), 0, 0);
    }

    public static final void spawnBolt(
            int x1, int y1, int x2, int y2, int iz) {
        // The end point (x2, y2) goes into x and y, and the start point into width and variant.
        acquire(4,
            AppTHQpuqu.scale(x2), AppTHQpuqu.scale(y2),
            AppTHQpuqu.scale(x1), AppTHQpuqu.scale(y1),
            0, iz, 0);
    }

    // ---------------------------------------------------------------------
    // Instance fields: realized TimedEffect slots.
    // ---------------------------------------------------------------------

    // Packed state: [age:16 | index:8 | type:8].
    private int packedState;
    // draw slot matched in drawAll
    private byte kind;
    public int x;
    public int y;
    // also the spawn period for type 8
    public int width;
    // lifetime for type 1; side flag for type 8
    public int variant;
    public int height;
    public int frames;

    /**
     * Only the index is set here; acquire and removeAt rewrite it as entries move.
     */
    private TimedEffect(int idx) {
        setIndex(idx);
    }

    private static final void createPool() {
        pool = new TimedEffect[MAX];
        for (int i = 0; i < MAX; i++) {
            pool[i] = new TimedEffect(i);
        }
    }

    public static final void ensurePool() {
        if (pool == null || pool[0] == null) {
            createPool();
        }
        // Resetting count discards every live effect even when the pool already exists.
        count = 0;
    }

    public static final void releaseAll() {
        // Entries are not cleared; acquire overwrites them on reuse.
        count = 0;
    }

    // ---------------------------------------------------------------------
    // Per-frame advancement + rendering.
    // ---------------------------------------------------------------------

    public static final void advanceTime(int curTime) {
        int delta = curTime - lastTime;
        int j = count;
        // Walking downward means a removeAt during tick only shifts entries above j, which were
        // already ticked this frame.
        while (--j >= 0) {
            pool[j].tick(delta);
        }
        lastTime = curTime;
    }

    public static final void drawAll(int slot) {
        // Cleared first so onPendingSlot runs only if flashSide is set during this pass.
        flashSide = -1;
        Graphics g = AppTHQpuqu.graphics;
        AppTHQpuqu.setColor(11534544L);
        AppTHQpuqu.saveClip(g);
        AppTHQpuqu.setClip(g, 20, 58, 136, 136);

        int j = count;
        while (--j >= 0) {
            if (pool[j].kind == slot) {
                pool[j].render();
            }
        }
        AppTHQpuqu.restoreClip(g);
        if (flashSide != -1) {
            AppTHQpuqu.onPendingSlot();
        }
        AppTHQpuqu.finishDraw();
    }

    // ---------------------------------------------------------------------
    // Pool/slot helpers.
    // ---------------------------------------------------------------------

    private static int acquire(
            int type, int x, int y, int width, int variant,
            int height, int frames, int subtype) {
        if (count >= MAX) {
            if (hasExpired()) {
                return -1;
            }
            for (int j = count; --j >= 0;) {
                if (pool[j].isAlive()) {
                    pool[j].configure(
                        type, x, y, width, variant, height, frames);
                    pool[j].kind = (byte) subtype;
                    return j;
                }
            }
            return -1;
        }
        // With room, the effect takes pool[count]: for count 3 it configures pool[3], sets its
        // index to 3, raises count to 4 and returns 3.
        pool[count].configure(
            type, x, y, width, variant, height, frames);
        pool[count].kind = (byte) subtype;
        pool[count].setIndex(count);
        count++;
        return count - 1;
    }

    private final void configure(
            int type, int x, int y, int width, int variant,
            int height, int frames) {
        // Age restarts at 0 while the index bits are kept, and setType replaces only the low byte.
        setAge(0);
        setType(type);
        this.x = x;
        this.y = y;
        this.width = width;
        this.variant = variant;
        this.height = height;
        this.frames = frames;
    }

    private void setAge(int value) {
        // value moves into bits 16 to 31 and the low 16 bits (index and type) are kept, e.g. age
        // 500 stores 500 << 16.
        packedState = ((value << 16) & ~0xffFF) | (packedState & 0xffFF);
    }

    public final int getAge() {
        return ((packedState) >>> 16);
    }

    private void setIndex(int index) {
        // Bits 8 to 15 are cleared and replaced; pool positions stay below 20, so the index fits
        // that byte.
        packedState = (index << 8) | (packedState & ~0xff00);
    }

    private int getIndex() {
        return ((packedState >> 8) & 0xff);
    }

    private void setType(int type) {
        // type is ORed unmasked, so it must lie in 0..255 to leave the index bits intact.
        packedState = type | (packedState & ~0xff);
    }

    private int getType() {
        return (packedState & 0xff);
    }

    private boolean isAlive() {
        return hasExpired();
    }

    private static boolean hasExpired() {
        return false;
    }

    private void removeAt() {
        // Rotates this entry past the live range: with count 4 and index 1, entries 2 and 3 move
        // down to 1 and 2, the removed object lands in slot 3 with index 3 and count becomes 3,
        // keeping the object in the pool for reuse.
        int i = getIndex();
        TimedEffect tmp = pool[i];
        while (i < count - 1) {
            pool[i] = pool[i + 1];
            pool[i].setIndex(i);
            i++;
        }
        pool[i] = tmp;
        pool[i].setIndex(i);
        count--;
    }

    private boolean canExpire() {
        // Only type 15 is exempt from lifetime expiry; every other type can be removed by tick.
        switch (getType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 11:
                return true;
            case 15:
                return false;
            default:
                return true;
        }
    }

    public final int getLifetime() {
        // Lifetimes use the same units as the deltas passed to advanceTime; type 1 takes its
        // lifetime from variant.
        switch (getType()) {
            default:
                return 1000;
            case 1:
                return variant;
            case 2:
                return 2000;
            case 7:
                return 3000;
            case 4:
            case 11:
                return 500;
            case 6:
                return 2500;
            case 12:
                return 1200;
            case 3:
            case 10:
            case 8:
                return 1000;
            case 5:
                return 1000;
            case 9:
                return 2000;
        }
    }

    /** Clamped life ratio in 0..1023. */
    public final int getProgressRatio() {
        // Age becomes a fraction scaled by 1024: age 500 with lifetime 1000 gives (500 << 10) /
        // 1000 = 512, and any age beyond the lifetime clamps to 1023.
        int ratio = (packedState >> 16 << 10) / getLifetime();
        if (ratio > 1023) {
            return (1023);
        }
        return (ratio);
    }

    // ---------------------------------------------------------------------
    // Per-instance tick: age counter, lifetime expiry, and per-type behavior.
    // ---------------------------------------------------------------------

    private void tick(int dt) {
        int curAge = this.getAge() + dt;
        int type = this.getType();
        // The new age is compared before it is stored; an expired entry leaves the live range but
        // still gets its age written and its type behavior run on this tick.
        if (canExpire() && curAge > this.getLifetime()) {
            this.removeAt();
        }
        this.setAge(curAge);
        switch (type) {
            default:
                return;
            case 6:
                return;
            case 8:
                // A bolt is spawned whenever frameCounter is a multiple of width, which is this
                // effect's period.
                if (AppTHQpuqu.frameCounter % width ==
                        0) {
                    // Side flag 1 moves the origin from 21 to 108; the bolt starts at num - 31
                    // plus a random offset and ends at (num, 32).
                    int num = 21;
                    if (this.variant == 1) {
                        num += 87;
                    }
                    TimedEffect.spawnBolt(num - 31 + AppTHQpuqu.randomInt(62),
                            -4 + AppTHQpuqu.randomInt(72),
                            num, 32, AppTHQpuqu.effectFrames);
                    return;
                }
                break;
            case 11:
                // On even frames randomInt is called and its result discarded.
                if ((AppTHQpuqu.frameCounter & 1) == 0) {
                    int offset = 0;
                    AppTHQpuqu.randomInt(8192);
                    break;
                }
                break;
        }
    }

    // ---------------------------------------------------------------------
    // Per-type draw.
    // ---------------------------------------------------------------------

    private void render() {
        // Only types 1 to 4 draw, each by passing this entry to an AppTHQpuqu routine; every other
        // type renders nothing.
        switch (getType()) {
            default:
                return;
            case 1:
                AppTHQpuqu.drawPointer(this);
                return;
            case 2:
                AppTHQpuqu.drawStars(this);
                return;
            case 3:
                AppTHQpuqu.drawBubbles(this);
                return;
            case 4:
                AppTHQpuqu.drawTrail(this);
                return;
        }
    }
}
