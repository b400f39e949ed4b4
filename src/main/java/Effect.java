/**
 * Keeps up to 30 reusable effect objects in instances, with the live ones packed into slots 0 to
 * count-1. Spawn methods call allocate, which fills the next free slot or drops the request when
 * the pool is full. updateAll advances each live entry's elapsed time, removes expired entries by
 * shifting later ones down, and lets emitter types spawn further entries. drawParticles hands each
 * entry of one group to its AppTHQpuqu draw routine between pushRect and popTranslate. Each entry
 * keeps its type, slot index and elapsed time together in packed, and initPool must run before any
 * spawn because allocate indexes instances directly.
 */
public final class Effect
{
    public static Effect[] instances = null;

    /**
     * Number of live entries, which occupy instances[0] to instances[count - 1].
     */
    public static int count = 0;

    /**
     * Time passed to the previous updateAll; it starts at 0, so the first call's delta is the
     * whole time value.
     */
    private static int lastTime;

    public static int status;

    public static int flashSide = -1;

    // bits 0-7: effect type, bits 8-15: pool slot, bits 16-31: elapsed time
    public int packed;

    /**
     * Draw group matched by drawParticles; every spawn method here passes 0.
     */
    private byte group;

    /**
     * Meaning of the position and velocity fields varies by type: some spawners store positions
     * scaled by 4096 and others plain pixels, and velX or velY may hold an end point, a lifetime,
     * an interval or a side flag.
     */
    public int x;

    public int y;

    public int velX;

    public int velY;

    public int rate;

    public int mode;

    public Effect(int slot)
    {
        setSlot(slot);
    }

    public static final int mix(int seed)
    {
        // Applies a fixed xor, multiply and add to seed, then masks the result to a non-negative
        // int.
        return (seed ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
    }

    public static final void initPool()
    {
        // Objects are created only once; later calls just empty the pool by resetting count, and
        // setFields overwrites the old data on reuse.
        if (instances == null || instances[0] == null)
        {
            instances = new Effect[30];
            for (int i = 0; i < 30; i++)
            {
                instances[i] = new Effect(i);
            }
        }
        count = 0;
    }

    public static final void updateAll(int time)
    {
        int delta = time - lastTime;
        int slot = count;
        // Walks from the top slot down because tick may call removeSelf, which shifts only the
        // entries above the removed slot, and those have already been ticked; entries spawned
        // during the walk are appended above and are not ticked until the next call.
        while (--slot >= 0)
        {
            instances[slot].tick(delta);
        }
        lastTime = time;
    }

    public static final void drawParticles(int groupId)
    {
        // Dispatched draw calls may set flashSide. It is reset here so that a flush runs only if
        // this pass queued something.
        flashSide = -1;
        AppTHQpuqu.pushRect(20971760L, 0, 0);
        int slot = count;
        while (--slot >= 0)
        {
            // Only entries in the requested group are drawn, with higher slots drawn first.
            if (instances[slot].group == groupId)
            {
                instances[slot].dispatch();
            }
        }
        // A pending operation must be flushed before popTranslate closes the draw pass.
        if (flashSide != -1)
        {
            AppTHQpuqu.flashPortrait();
        }
        AppTHQpuqu.popTranslate();
    }

    /**
     * Fills the next free slot and returns its index, or returns -1 when all 30 slots are in use;
     * the spawn methods ignore the result.
     */
    private static int allocate(int type, int x, int y, int velX, int velY, int rate, int mode, int group)
    {
        if (count >= 30)
        {
            // a full pool never hands out a used slot
            int slot = count;
            while (--slot >= 0)
            {
                if (false)
                {
                    instances[slot].setFields(type, x, y, velX, velY, rate, mode);
                    instances[slot].group = ((byte)group);
                    return slot;
                }
            }
            return -1;
        }
        // setFields clears the elapsed time so that a reused object starts fresh.
        instances[count].setFields(type, x, y, velX, velY, rate, mode);
        instances[count].group = ((byte)group);
        instances[count].setSlot(count);
        count += 1;
        return count - 1;
    }

    private void setFields(int type, int x, int y, int velX, int velY, int rate, int mode)
    {
        // Keeps the low 16 bits and zeroes the elapsed time; the 0x0 << 16 term contributes
        // nothing.
        packed = (packed & 0xFFFF | 0x0 << 16);
        // type must fit in 8 bits, or it would overwrite the slot bits.
        packed = (packed & ~0xFF | type);
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.rate = rate;
        this.mode = mode;
    }

    private void setSlot(int slot)
    {
        // Slot index goes in bits 8 to 15, so the pool's indexes 0 to 29 fit.
        packed = (packed & ~0xFF00 | slot << 8);
    }

    private void removeSelf()
    {
        // Example: with count 5, removing slot 1 moves slots 2, 3 and 4 down to 1, 2 and 3,
        // renumbering each, parks this object at slot 4, and leaves count at 4.
        int i = packed >> 8 & 0xFF;
        Effect removed = instances[i];
        while (i < count - 1)
        {
            instances[i] = instances[(i + 1)];
            instances[i].setSlot(i);
            i += 1;
        }
        instances[i] = removed;
        instances[i].setSlot(i);
        count -= 1;
    }

    public final int getDuration()
    {
        // Lifetime in the same units as the elapsed time; tick removes an entry once its elapsed
        // time exceeds this.
        switch (packed & 0xFF)
        {
        case 1:
            // Type 1 stores its lifetime in velY, which spawnSparkle sets to between 500 and 999.
            return velY;
        case 2:
            return 2000;
        case 3:
            return 1000;
        case 4:
            return 500;
        case 5:
            return 1000;
        case 6:
            return 2500;
        case 7:
            return 3000;
        case 8:
            return 1000;
        case 9:
            return 2000;
        case 10:
            return 1000;
        case 11:
            return 500;
        case 12:
            return 1200;
        default:
            return 1000;
        }
    }

    public final int getProgress()
    {
        // Elapsed fraction scaled to 0 to 1023; for example, 250 elapsed out of 1000 gives 256000
        // / 1000 = 256.
        int i = (packed >> 16 << 10) / getDuration();
        return i > 1023 ? 1023 : i;
    }

    private void tick(int delta)
    {
        // An unsigned shift reads the elapsed time so that bit 31 does not sign-extend.
        int elapsed = (packed >>> 16) + delta;
        int type = packed & 0xFF;
        // Type 15 never expires on its own.
        if ((packed & 0xFF) != 15)
        {
            if (elapsed > getDuration())
            {
                removeSelf();
            }
        }
        // For type 15, which never expires, the elapsed time keeps growing and only its low 16
        // bits survive the shift.
        packed = (packed & 0xFFFF | elapsed << 16);
        switch (type)
        {
        case 6:
            // Type 6 emits a spray every third frame, moved 111 further in y when velX is 1.
            if (AppTHQpuqu.tick % 3 == 0)
            {
                int k = 15 + AppTHQpuqu.randomInt(50);
                int m = 89;
                if (velX == 1)
                {
                    k += 0;
                    m += 111;
                }
                spawnSpray(k, m, 3, 180);
            }
            break;
        case 8:
            // velX is used as the interval in frames, so a spawnBoltEmitter interval of 0 would divide by
            // zero.
            if (AppTHQpuqu.tick % velX == 0)
            {
                int m = 60;
                if (velY == 1)
                {
                    m += 111;
                }
                int i2 = -10 + AppTHQpuqu.randomInt(100);
                int i3 = m - 58 + AppTHQpuqu.randomInt(116);
                // The bolt runs from a fixed point at x 40 to a random point near the side
                // selected by velY.
                spawnBolt(i2, i3, 40, m, AppTHQpuqu.turnState);
            }
            break;
        case 11:
            if ((AppTHQpuqu.tick & 0x1) == 0)
            {
                // Type 11 moves along the line from (x, y) toward (velX, velY) by progress / 1024
                // and, every other frame, sprays near that point.
                int k = getProgress();
                int dx = -(x - velX);
                int dy = -(y - velY);
                int m = x + (dx * k >> 10);
                int n = y + (dy * k >> 10);
                // angleOf receives -dy in the high 32 bits and -dx in the low 32 bits.
                int angle = AppTHQpuqu.angleOf((long) -dy << 32 | -dx & 0xFFFFFFFFL);
                int i2 = -4096 + AppTHQpuqu.randomInt(8192);
                // A random offset in the range -4096 to 4095, times 7, is scaled by sinScaled at
                // angle + 90 and angle + 180; the two later shifts by 12 bring it back to pixels.
                int i3 = (int) ((long) AppTHQpuqu.sinScaled(angle + 90, 4096) * (i2 * 7) >> 12);
                int i4 = (int) ((long) AppTHQpuqu.sinScaled(angle + 90 + 90, 4096) * (i2 * 7) >> 12);

                spawnSpray(m + (i3 >> 12), n + (i4 >> 12), rate, angle);
            }
            break;
        }
    }

    private void dispatch()
    {
        // Types 6 and 8 have no draw case; they show up only through the entries that tick spawns
        // from them.
        switch (packed & 0xFF)
        {
        case 1:
            AppTHQpuqu.drawGemSparkle(this);
            break;
        case 2:
            AppTHQpuqu.drawSparks(this);
            break;
        case 3:
            AppTHQpuqu.drawRain(this);
            break;
        case 4:
            AppTHQpuqu.drawLightning(this);
            break;
        case 5:
            AppTHQpuqu.drawStars(this);
            break;
        case 7:
            AppTHQpuqu.drawRing(this);
            break;
        case 9:
            AppTHQpuqu.drawPulse(this);
            break;
        case 10:
            AppTHQpuqu.drawGlow(this);
            break;
        case 11:
            AppTHQpuqu.drawFireball(this);
            break;
        case 12:
            AppTHQpuqu.drawSpokes(this);
            break;
        case 15:
            AppTHQpuqu.drawSmokePlume(this);
            break;
        }
    }

    public static final void spawnSparkle(int square)
    {
        // Square 0 to 63 maps to column (low 3 bits) and row, 24 pixels each; for example, square
        // 10 is column 2, row 1, origin (48, 24).
        int i = 24 * (square & 0x7);
        int j = 24 * (square >> 3);
        byte piece = (byte)(AppTHQpuqu.board[square] & 0x1F);
        // Two sparkles go at (6, 18) and (18, 6) inside the square, each with a random lifetime
        // stored in velY.
        allocate(1, i + 6, j + 18, piece, 500 + AppTHQpuqu.randomInt(500), 0, 0, 0);
        allocate(1, i + 18, j + 6, piece, 500 + AppTHQpuqu.randomInt(500), 0, 0, 0);
    }

    private static void spawnStreak(int x, int y, int velX, int velY, int rate, int mode)
    {
        allocate(10, x, y, velX, velY, rate, mode, 0);
    }

    private static void spawnFireball(int x, int y, int velX, int velY, int speed)
    {
        // speed is doubled into rate, which tick passes as the size of each spray this fireball
        // emits.
        allocate(11, x, y, velX, velY, speed * 2, 0, 0);
    }

    private static void spawnSpokes(int x, int y, int speed)
    {
        allocate(12, x, y, speed * 2, 0, 0, 0, 0);
    }

    private static void spawnSprayEmitter()
    {
        // velX becomes 1 when turnState is 0; tick then moves the sprays 111 further in y.
        int i = AppTHQpuqu.turnState == 0 ? 1 : 0;
        allocate(6, 0, 0, i, 0, 0, 0, 0);
    }

    private static void spawnSpray(int x, int y, int size, int mode)
    {
        // Positions are stored scaled by 4096, and velY gets a random value below 99999.
        allocate(5, x * 4096, y * 4096, size * 2, AppTHQpuqu.randomInt(99999), 0, mode, 0);
    }

    private static void spawnSpiral(int x, int y, int size, int velY)
    {
        allocate(7, x * 4096, y * 4096, size * 2, velY, 0, 0, 0);
    }

    public static final void spawnBoltEmitter(int interval, int code)
    {
        // Codes whose sixth, by integer division, is 38 create no emitter; for example, code 230
        // gives 38.
        int i = code / 6;
        if (i != 38)
        {
            int j = AppTHQpuqu.turnState == 0 ? 1 : 0;
            allocate(8, 0, 0, interval, j, 0, 0, 0);
        }
    }

    public static final void spawnPulse(int speed)
    {
        allocate(9, 0, 0, speed * 2, 0, 0, 0, 0);
    }

    public static final void spawnIntro()
    {
        int i = 60;
        if (AppTHQpuqu.turnState == 0)
        {
            i += 111;
        }
        spawnSpiral(40, i, 24, 2);
    }

    public static final void spawnBurst(int x1, int y1, int x2, int y2, int speed, int amount)
    {
        allocate(2, x1 * 4096, y1 * 4096, x2 * 4096, y2 * 4096, speed * 2, amount, 0);
    }

    public static final void spawnRisingSparks(int bar)
    {
        int i = 9 + AppTHQpuqu.randomInt(45);
        int j = 86;
        if (AppTHQpuqu.turnState == 0)
        {
            i += 0;
            j += 111;
        }
        // A rising burst runs from near the bar up to y -22, while spawnFallingSparks runs the
        // same path in reverse; each applies the 111 offset for the opposite turnState, and amount
        // is bar + 1.
        spawnBurst(i - 16, j - 22, i - 16 - 22, -22, 8, bar + 1);
    }

    public static final void spawnFallingSparks(int bar)
    {
        int i = 9 + AppTHQpuqu.randomInt(45);
        int j = 86;
        if (AppTHQpuqu.turnState != 0)
        {
            i += 0;
            j += 111;
        }
        spawnBurst(i - 16 - 22, -22, i - 16, j - 22, 8, bar + 1);
    }

    public static final void spawnBolt(int x2, int y2, int x1, int y1, int mode)
    {
        // The arguments are taken in reverse: (x1, y1) becomes the stored start and (x2, y2) the
        // end.
        allocate(4, x1 * 4096, y1 * 4096, x2 * 4096, y2 * 4096, 0, mode, 0);
    }

    private static void spawnSmokePlume(int x, int y, int size)
    {
        allocate(15, x, y, size, 0, 0, 0, 0);
    }

    public static final void spawnRain(int x, int y, int size, int velY)
    {
        allocate(3, x, y, size * 2, velY, AppTHQpuqu.randomInt(9999), 0, 0);
    }

    public static final void spawnSmokePlumes()
    {
        // The plumes are placed relative to screenHeight so that they stay a fixed distance above
        // the bottom edge.
        int i = AppTHQpuqu.screenHeight - 219 - 45;
        spawnSmokePlume(263, i, 100);
        spawnSmokePlume(270, i + 11, 100);
        spawnSmokePlume(314, i - 7, 70);
    }

    public static final void spawnSpellEffect(int packed)
    {
        switch (packed)
        {
            case 1:
            {
                int i2 = 60;
                int i4 = 0;
                if (AppTHQpuqu.turnState == 0)
                {
                    i2 += 111;
                }
                else
                {
                    i4 += 111;
                }
                // With turnState 0 the fireball travels from (40, 0) to (40, 171); otherwise it
                // travels from (40, 111) to (40, 60).
                spawnFireball(40, i4, 40, i2, 3);
                break;
            }
            case 12:
            case 13:
            case 38:
                spawnSprayEmitter();
                return;
            case 28:
                // Cases 28 and 29 put a streak on every square whose low 5 bits equal 7 or 2
                // respectively, centered on the square from a board origin of (104, 21); for
                // example, square 9 gives (140, 57).
                for (int square = 0; square < 64; square++)
                {
                    if ((byte)(AppTHQpuqu.board[square] & 0x1F) == 7)
                    {
                        int px = (square & 0x7) * 24 + 104 + 12;
                        int py = (square >> 3) * 24 + 21 + 12;
                        int offset = 23;
                        if (AppTHQpuqu.turnState != 0)
                        {
                            offset += 111;
                        }
                        // The streak starts and ends at the square's center, with the side offset
                        // passed as mode.
                        spawnStreak(px, py, px, py, 40, offset);
                    }
                }
                return;
            case 29:
                for (int square = 0; square < 64; square++)
                {
                    if ((byte)(AppTHQpuqu.board[square] & 0x1F) == 2)
                    {
                        int px = (square & 0x7) * 24 + 104 + 12;
                        int py = (square >> 3) * 24 + 21 + 12;
                        int offset = 23;
                        if (AppTHQpuqu.turnState != 0)
                        {
                            offset += 111;
                        }
                        spawnStreak(px, py, px, py, 40, offset);
                    }
                }
                return;
            case 39:
                spawnSpokes(200, 117, 18);
                return;
            // Any other code spawns nothing.
            default:
                break;
        }
    }
}
