public final class Effect
{
    public static Effect[] instances = null;

    public static int count = 0;

    private static int lastTime;

    public static int status;

    public static int pendingOp = -1;

    // bits 0-7: effect type, bits 8-15: pool slot, bits 16-31: elapsed time
    public int packed;

    private byte group;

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

    public static final int scramble(int seed)
    {
        return (seed ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
    }

    public static final void initPool()
    {
        // The pool is built once with 30 fixed objects. Later calls only reset count and reuse
        // those objects.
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
        // Delta is measured since the previous call. On the first call lastTime is 0, so delta is
        // the absolute time.
        int delta = time - lastTime;
        int slot = count;
        // The loop counts down so that a tick which removes its own entry does not skip the next
        // one.
        while (--slot >= 0)
        {
            instances[slot].tick(delta);
        }
        lastTime = time;
    }

    public static final void removeGroup(int groupId)
    {
        // Dispatched draw calls may set pendingOp. It is reset here so that a flush runs only if
        // this pass queued something.
        pendingOp = -1;
        AppMain.beginDraw(20971760L, 0, 0);
        int slot = count;
        while (--slot >= 0)
        {
            if (instances[slot].group == groupId)
            {
                instances[slot].dispatch();
            }
        }
        // A pending operation must be flushed before endDraw closes the draw pass.
        if (pendingOp != -1)
        {
            AppMain.flushPending();
        }
        AppMain.endDraw();
    }

    private static int allocate(int type, int x, int y, int velX, int velY, int rate, int mode, int group)
    {
        // When the pool is full the loop never reuses a slot, so the caller gets -1 and the effect
        // is dropped.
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
        instances[count].setFields(type, x, y, velX, velY, rate, mode);
        instances[count].group = ((byte)group);
        // The slot is set again because removeSelf may have moved this object to a different
        // index.
        instances[count].setSlot(count);
        count += 1;
        return count - 1;
    }

    private void setFields(int type, int x, int y, int velX, int velY, int rate, int mode)
    {
        // This clears the elapsed-time field in bits 16-31 and keeps the slot and type bits.
        packed = (packed & 0xFFFF | 0x0 << 16);
        // The type is not masked, so a value above 255 would run into the slot bits.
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
        packed = (packed & ~0xFF00 | slot << 8);
    }

    private void removeSelf()
    {
        // The slot is read from bits 8-15 of packed. This only works while setSlot is kept in step
        // with the array index.
        int i = packed >> 8 & 0xFF;
        Effect removed = instances[i];
        // Later entries are compacted toward the front, which keeps draw order. The removed object
        // moves to the end so it can be reused without a new allocation.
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
        switch (packed & 0xFF)
        {
        case 1:
            // Type 1 stores its lifetime in velY, which spawnMarker sets to between 500 and 999.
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
        // Elapsed time is shifted left by 10 and divided by the duration, giving progress on a
        // 0..1024 scale that is capped at 1023. For example, 250 ms into a 1000 ms effect gives
        // 256.
        int i = (packed >> 16 << 10) / getDuration();
        return i > 1023 ? 1023 : i;
    }

    private void tick(int delta)
    {
        // The unsigned shift reads all 16 time bits without sign extension. Elapsed values past
        // 65535 spill out of the field when they are stored back.
        int elapsed = (packed >>> 16) + delta;
        int type = packed & 0xFF;
        // Type 15 has no duration check, so it stays in the pool until the pool is reset by
        // initPool.
        if ((packed & 0xFF) != 15)
        {
            if (elapsed > getDuration())
            {
                // removeSelf shifts the later entries down, and this entry then sits at index
                // count. updateAll counts down, so the shifted entries have already ticked this
                // frame.
                removeSelf();
            }
        }
        // The time is written even after removal. The removed object is parked outside the live
        // range, and setFields clears its time when it is reused.
        packed = (packed & 0xFFFF | elapsed << 16);
        switch (type)
        {
        case 6:
            if (AppMain.frameCount % 3 == 0)
            {
                int k = 15 + AppMain.random(50);
                int m = 89;
                if (velX == 1)
                {
                    k += 0;
                    m += 111;
                }
                spawnRandom(k, m, 3, 180);
            }
            break;
        case 8:
            // velX is used as the interval in frames, so a spawnHit interval of 0 would divide by
            // zero.
            if (AppMain.frameCount % velX == 0)
            {
                int m = 60;
                if (velY == 1)
                {
                    m += 111;
                }
                int i2 = -10 + AppMain.random(100);
                int i3 = m - 58 + AppMain.random(116);
                spawnRing(i2, i3, 40, m, AppMain.playerSide);
            }
            break;
        case 11:
            if ((AppMain.frameCount & 0x1) == 0)
            {
                int k = getProgress();
                // dx and dy point from the current position to the target stored in velX and velY.
                int dx = -(x - velX);
                int dy = -(y - velY);
                // This interpolates along the path using the 10-bit progress. At progress 512 the
                // point is halfway.
                int m = x + (dx * k >> 10);
                int n = y + (dy * k >> 10);
                int angle = AppMain.angleOf((long) -dy << 32 | -dx & 0xFFFFFFFFL);
                int i2 = -4096 + AppMain.random(8192);
                // These are perpendicular offsets at 4096 scale. i2 ranges over ±4096, multiplied
                // by 7, then shifted down by 12 here and again when spawning.
                int i3 = (int) ((long) AppMain.sin(angle + 90, 4096) * (i2 * 7) >> 12);
                int i4 = (int) ((long) AppMain.sin(angle + 90 + 90, 4096) * (i2 * 7) >> 12);

                spawnRandom(m + (i3 >> 12), n + (i4 >> 12), rate, angle);
            }
            break;
        }
    }

    private void dispatch()
    {
        switch (packed & 0xFF)
        {
        case 1:
            AppMain.drawMarker(this);
            break;
        case 2:
            AppMain.drawLightning(this);
            break;
        case 3:
            AppMain.drawSpark(this);
            break;
        case 4:
            AppMain.drawRing(this);
            break;
        case 5:
            AppMain.drawRandom(this);
            break;
        case 7:
            AppMain.drawArc(this);
            break;
        case 9:
            AppMain.drawPulse(this);
            break;
        case 10:
            AppMain.drawRaw(this);
            break;
        case 11:
            AppMain.drawTimed(this);
            break;
        case 12:
            AppMain.drawLinear(this);
            break;
        case 15:
            AppMain.drawAt(this);
            break;
        }
    }

    public static final void spawnMarker(int square)
    {
        // The square index maps to an 8-wide grid of 24-pixel cells. Square 10 gives x 48 and y
        // 24.
        int i = 24 * (square & 0x7);
        int j = 24 * (square >> 3);
        byte piece = (byte)(AppMain.board[square] & 0x1F);
        allocate(1, i + 6, j + 18, piece, 500 + AppMain.random(500), 0, 0, 0);
        allocate(1, i + 18, j + 6, piece, 500 + AppMain.random(500), 0, 0, 0);
    }

    private static void spawnRaw(int x, int y, int velX, int velY, int rate, int mode)
    {
        allocate(10, x, y, velX, velY, rate, mode, 0);
    }

    private static void spawnTimed(int x, int y, int velX, int velY, int speed)
    {
        allocate(11, x, y, velX, velY, speed * 2, 0, 0);
    }

    private static void spawnLinear(int x, int y, int speed)
    {
        allocate(12, x, y, speed * 2, 0, 0, 0, 0);
    }

    private static void spawnFlash()
    {
        int i = AppMain.playerSide == 0 ? 1 : 0;
        allocate(6, 0, 0, i, 0, 0, 0, 0);
    }

    private static void spawnRandom(int x, int y, int size, int mode)
    {
        // Coordinates are stored at 4096 scale, so 10 becomes 40960.
        allocate(5, x * 4096, y * 4096, size * 2, AppMain.random(99999), 0, mode, 0);
    }

    private static void spawnArc(int x, int y, int size, int velY)
    {
        allocate(7, x * 4096, y * 4096, size * 2, velY, 0, 0, 0);
    }

    public static final void spawnHit(int interval, int code)
    {
        int i = code / 6;
        // Codes 228 to 233 divide to 38 and spawn nothing.
        if (i != 38)
        {
            int j = AppMain.playerSide == 0 ? 1 : 0;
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
        if (AppMain.playerSide == 0)
        {
            i += 111;
        }
        spawnArc(40, i, 24, 2);
    }

    public static final void spawnBurst(int x1, int y1, int x2, int y2, int speed, int amount)
    {
        allocate(2, x1 * 4096, y1 * 4096, x2 * 4096, y2 * 4096, speed * 2, amount, 0);
    }

    public static final void spawnLeftBar(int bar)
    {
        int i = 9 + AppMain.random(45);
        int j = 86;
        if (AppMain.playerSide == 0)
        {
            i += 0;
            j += 111;
        }
        spawnBurst(i - 16, j - 22, i - 16 - 22, -22, 8, bar + 1);
    }

    public static final void spawnRightBar(int bar)
    {
        int i = 9 + AppMain.random(45);
        int j = 86;
        if (AppMain.playerSide != 0)
        {
            i += 0;
            j += 111;
        }
        spawnBurst(i - 16 - 22, -22, i - 16, j - 22, 8, bar + 1);
    }

    public static final void spawnRing(int x2, int y2, int x1, int y1, int mode)
    {
        allocate(4, x1 * 4096, y1 * 4096, x2 * 4096, y2 * 4096, 0, mode, 0);
    }

    private static void spawnAt(int x, int y, int size)
    {
        allocate(15, x, y, size, 0, 0, 0, 0);
    }

    public static final void spawnSpark(int x, int y, int size, int velY)
    {
        allocate(3, x, y, size * 2, velY, AppMain.random(9999), 0, 0);
    }

    public static final void spawnHud()
    {
        int i = AppMain.screenHeight - 219 - 45;
        spawnAt(263, i, 100);
        spawnAt(270, i + 11, 100);
        spawnAt(314, i - 7, 70);
    }

    public static final void applyEffect(int packed)
    {
        switch (packed)
        {
            case 1:
            {
                int i2 = 60;
                int i4 = 0;
                if (AppMain.playerSide == 0)
                {
                    i2 += 111;
                }
                else
                {
                    i4 += 111;
                }
                spawnTimed(40, i4, 40, i2, 3);
                break;
            }
            case 12:
            case 13:
            case 38:
                spawnFlash();
                return;
            case 28:
                for (int square = 0; square < 64; square++)
                {
                    if ((byte)(AppMain.board[square] & 0x1F) == 7)
                    {
                        int px = (square & 0x7) * 24 + 104 + 12;
                        int py = (square >> 3) * 24 + 21 + 12;
                        int offset = 23;
                        if (AppMain.playerSide != 0)
                        {
                            offset += 111;
                        }
                        spawnRaw(px, py, px, py, 40, offset);
                    }
                }
                return;
            case 29:
                for (int square = 0; square < 64; square++)
                {
                    if ((byte)(AppMain.board[square] & 0x1F) == 2)
                    {
                        int px = (square & 0x7) * 24 + 104 + 12;
                        int py = (square >> 3) * 24 + 21 + 12;
                        int offset = 23;
                        if (AppMain.playerSide != 0)
                        {
                            offset += 111;
                        }
                        spawnRaw(px, py, px, py, 40, offset);
                    }
                }
                return;
            case 39:
                spawnLinear(200, 117, 18);
                return;
            default:
                break;
        }
    }
}
