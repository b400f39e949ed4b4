/**
 * Keeps a fixed pool of thirty reusable effect particles whose live entries sit packed in
 * particles[0..count-1]. Every spawn helper funnels into addParticle, which fills the next free
 * slot with a type code and six generic fields whose meaning depends on that type. updateAll ages
 * each live particle by the time since its previous call and removes expired ones by shifting
 * later entries down. It also lets the emitter types 6, 8 and 11 spawn further particles on chosen
 * ticks. drawParticles then hands each particle of the requested layer to a type-specific drawing
 * routine in AppTHQpuqu. initPool must run before any spawn, since addParticle indexes the array
 * directly.
 */
public final class Particle {

    /**
     * Timestamp from the previous updateAll, used to turn the absolute timestamp into an elapsed
     * delta.
     */
    private static int lastTime;
    public static int mixSeed;

    public static Particle[] particles = null;
    /**
     * Number of live particles; entries from count upward are spare objects kept for reuse.
     */
    public static int count = 0;
    private static final int MAX_COUNT = 30;
    /**
     * Set to -1 before each drawing pass; a bolt sets it to the side whose box flashes, and
     * flashPortrait draws that flash once after the pass.
     */
    public static int flashSide = -1;

    // bits 0-7: type, bits 8-15: pool slot, bits 16 and up: age
    public int packedState;
    public int x;
    public int y;
    public int dx;
    public int duration;
    public int speed;
    public int extra;

    private byte layer;

    // Hash built on the low 32 bits of java.util.Random's multiplier; the result is non-negative
    public static final int mix(int seed) {
        // Because & binds looser than +, the mask applies to the whole sum and clears only the
        // sign bit.
        return (seed ^ 0xDEECE66D) * 0xDEECE66D + 0xB & Integer.MAX_VALUE;
    }

    public static final void spawnSparkle(int cell) {
        // Cells index an 8-by-8 board row by row with 17-pixel squares: cell 10 is column 2, row
        // 1, so cx is 34 and cy is 17, and the two sparkles sit at (38, 29) and (46, 21).
        int cx = (cell & 7) * 17;
        int cy = (cell >> 3) * 17;
        int type = (byte)(AppTHQpuqu.board[cell] & 31) ;
        addParticle(1, cx + 4, cy + 12, type, 500 + AppTHQpuqu.randomInt(500), 0, 0, 0);
        addParticle(1, cx + 12, cy + 4, type, 500 + AppTHQpuqu.randomInt(500), 0, 0, 0);
    }

    public static final void spawnBurst(int fromX, int fromY, int toX, int toY, int sparkCount, int colorType) {
        // Endpoints are stored as fixed point with 12 fractional bits, and the count is halved, so
        // 8 sparks become 4; every spawner that takes a count halves it the same way.
        addParticle(2, fromX << 12, fromY << 12, toX << 12, toY << 12, sparkCount * 1 >> 1, colorType, 0);
    }

    public static final void spawnRain(int x, int y, int dropCount, int dropColor) {
        addParticle(3, x, y, dropCount * 1 >> 1, dropColor, AppTHQpuqu.randomInt(9999), 0, 0);
    }

    public static final void spawnBolt(int toX, int toY, int fromX, int fromY, int side) {
        // The bolt is stored starting at from and ending at to, with the side kept in the speed
        // field.
        addParticle(4, fromX << 12, fromY << 12, toX << 12, toY << 12, 0, side, 0);
    }

    private static void spawnStreak(int x, int y, int tipX, int tipY, int targetX, int targetY) {
        addParticle(10, x, y, tipX, tipY, targetX, targetY, 0);
    }

    private static void spawnFireball(int fromX, int fromY, int toX, int toY, int streakCount) {
        addParticle(11, fromX, fromY, toX, toY, streakCount * 1 >> 1, 0, 0);
    }

    private static void spawnSpokes(int x, int y, int spokeCount) {
        addParticle(12, x, y, spokeCount * 1 >> 1, 0, 0, 0, 0);
    }

    public static final void spawnSpellEffect(int spell) {
        switch (spell) {
            case 1: {
                int toX = 21;
                int fromX = 21;
                // This holds only when turnState is 0: the fireball then runs from x 21 to 108,
                // and otherwise from 108 back to 21; 87 is the horizontal gap between the two
                // sides throughout this class.
                if ((AppTHQpuqu.turnState != 0 ? 0 : 1) != 0) {
                    toX += 87;
                } else {
                    fromX += 87;
                }
                spawnFireball(fromX, 0, toX, 32, 3);
                break;
            }
            case 13:
            case 12:
            case 38:
                spawnSprayEmitter();
                break;
            case 29:
                // Each board cell whose low five bits are 2 sends a streak from its centre toward
                // x 60 when turnState is 0, or 147 otherwise; cell 9, for example, starts at (45,
                // 83). Once the pool holds thirty particles, further streaks are dropped.
                for (int i = 0; i < 64; i++) {
                    if ((byte)(AppTHQpuqu.board[i] & 31) == 2) {
                        int rx = (i & 7) * 17 + 20;
                        int ry = (i >> 3) * 17 + 58;
                        int targetX = (AppTHQpuqu.turnState != 0 ? 0 : 1) != 0 ? 60 : 60 + 87;
                        spawnStreak(rx + 8, ry + 8, rx + 8, ry + 8, targetX, 17);
                    }
                }
                break;
            case 28:
                for (int i = 0; i < 64; i++) {
                    if ((byte)(AppTHQpuqu.board[i] & 31) == 7) {
                        int rx = (i & 7) * 17 + 20;
                        int ry = (i >> 3) * 17 + 58;
                        int targetX = (AppTHQpuqu.turnState != 0 ? 0 : 1) != 0 ? 60 : 60 + 87;
                        spawnStreak(rx + 8, ry + 8, rx + 8, ry + 8, targetX, 17);
                    }
                }
                break;
            case 39:
                spawnSpokes(88, 126, 18);
        }
    }

    private static void spawnSprayEmitter() {
        // Side is 1 when turnState is 0; it lands in dx, where advance reads it to move the sprays
        // to the right-hand side.
        int side = (AppTHQpuqu.turnState != 0 ? 0 : 1) != 0 ? 1 : 0;
        addParticle(6, 0, 0, side, 0, 0, 0, 0);
    }

    private static void spawnSpray(int x, int y, int streakCount, int angle) {
        addParticle(5, x << 12, y << 12, streakCount * 1 >> 1, AppTHQpuqu.randomInt(99999), 0, angle, 0);
    }

    private static void spawnSpiral(int x, int y, int pointCount, int color) {
        addParticle(7, x << 12, y << 12, pointCount * 1 >> 1, color, 0, 0, 0);
    }

    public static final void spawnBoltEmitter(int interval, int code) {
        // No emitter is added for codes 228 through 233, whose quotient by 6 is 38.
        if (code / 6 != 38) {
            int side = (AppTHQpuqu.turnState != 0 ? 0 : 1) != 0 ? 1 : 0;
            addParticle(8, 0, 0, interval, side, 0, 0, 0);
        }
    }

    public static final void spawnPulse(int dotCount) {
        addParticle(9, 0, 0, dotCount * 1 >> 1, 0, 0, 0, 0);
    }

    public static final void spawnCharge() {
        int fromX = 21;
        if ((AppTHQpuqu.turnState != 0 ? 0 : 1) != 0) {
            fromX += 87;
        }
        spawnSpiral(fromX, 32, 24, 2);
    }

    public static final void spawnRisingSparks(int color) {
        int sideX = (AppTHQpuqu.turnState != 0 ? 0 : 1) != 0 ? 87 : 0;
        int sparkX = 38 + AppTHQpuqu.randomInt(34) - 12 + sideX;
        spawnBurst(sparkX, 19, sparkX - 16, -16, 8, color + 1);
    }

    public static final void spawnFallingSparks(int color) {
        // Unlike spawnRisingSparks, side is 1 when turnState is nonzero, so falling sparks come
        // down on the opposite box from rising ones.
        int side = (AppTHQpuqu.turnState != 0 ? 0 : 1) != 0 ? 0 : 1;
        int sparkX = 38 + AppTHQpuqu.randomInt(34) - 12 + side * 87;
        spawnBurst(sparkX - 16, -16, sparkX, 19, 8, color + 1);
    }

    private static void spawnSmokePlume(int x, int y, int risePeriod) {
        addParticle(15, x, y, risePeriod, 0, 0, 0, 0);
    }

    public static final void spawnSmokePlumes() {
        // The third plume gets a rise period of 70 instead of 100; the period is stored in dx.
        int baseY = AppTHQpuqu.screenHeight - 144 - 29;
        spawnSmokePlume(191, baseY, 100);
        spawnSmokePlume(196, baseY + 7, 100);
        spawnSmokePlume(224, baseY - 4, 70);
    }

    public Particle(int index) {
        setSlot(index);
    }

    public static final void initPool() {
        // The pool is allocated only once; later calls just empty it by resetting count and keep
        // the objects for reuse.
        if (particles == null || particles[0] == null) {
            particles = new Particle[MAX_COUNT];
            for (int i = 0; i < MAX_COUNT; i++) {
                particles[i] = new Particle(i);
            }
        }
        count = 0;
    }

    public static final void updateAll(int timestamp) {
        int delta = timestamp - lastTime;
        // Walking down from the top means a particle removed during advance only shifts entries
        // already handled. Particles spawned in this pass are appended above the starting index,
        // so they wait until the next call.
        for (int i = count; --i >= 0; ) {
            particles[i].advance(delta);
        }
        lastTime = timestamp;
    }

    public static final void drawParticles(int layer) {
        flashSide = -1;
        // Every particle is drawn inside the rect pushed here; it is popped after the pass.
        AppTHQpuqu.pushRect(11534544L, 0, 0);
        for (int i = count; --i >= 0; ) {
            // Particles on other layers are skipped; every spawner in this class passes layer 0.
            if (particles[i].layer == layer) {
                particles[i].drawSelf();
            }
        }
        if (flashSide != -1) {
            AppTHQpuqu.flashPortrait();
        }
        AppTHQpuqu.popTranslate();
    }

    private static int addParticle(int type, int a, int b, int c, int d, int e, int f, int layer) {
        if (count >= MAX_COUNT) {
            // recycling of live particles is switched off: a full pool drops the request
            if (false) {
                return -1;
            }
            for (int i = count; --i >= 0; ) {
                if (false) {
                    particles[i].setup(type, a, b, c, d, e, f);
                    particles[i].layer = (byte) layer;
                    return i;
                }
            }
            return -1;
        }
        // Fills the first free slot; setup clears the age and sets the type, and setSlot records
        // the index that removeSelf later reads. The returned value is that index.
        particles[count].setup(type, a, b, c, d, e, f);
        particles[count].layer = (byte) layer;
        particles[count].setSlot(count);
        count++;
        return count - 1;
    }

    private final void setup(int type, int x, int y, int dx, int duration, int speed, int extra) {
        // Keeps the slot bits and zeroes the age, so a reused object starts over; the next line
        // replaces the type byte.
        this.packedState = this.packedState & 65535 | (0 << 16);
        this.packedState = this.packedState & ~255 | type;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.duration = duration;
        this.speed = speed;
        this.extra = extra;
    }

    private void setSlot(int slot) {
        this.packedState = (this.packedState & ~65280) | (slot << 8);
    }

    private void removeSelf() {
        // With count 5 and slot 1 removed, the entries at 2, 3 and 4 move to 1, 2 and 3 with their
        // slots rewritten. The removed object is parked at 4 and count becomes 4, so live entries
        // stay packed at the front.
        int slot = packedState >> 8 & 255;
        Particle temp = particles[slot];
        for (; slot < count - 1; slot++) {
            particles[slot] = particles[slot + 1];
            particles[slot].setSlot(slot);
        }
        particles[slot] = temp;
        particles[slot].setSlot(slot);
        count--;
    }

    public final int getLifetime() {
        // Lifetimes use the same units as the delta given to updateAll; type 1 uses its own
        // duration, and any type without a case, including the smoke plume 15, gets 1000.
        switch (packedState & 255) {
            case 1:
                return duration;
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

    public final int getProgress() {
        // Maps age onto 0..1023: age 250 with a lifetime of 500 gives 250*1024/500 = 512, and any
        // age past the lifetime clamps to 1023.
        int progress = (packedState >> 16 << 10) / getLifetime();
        if (progress > 1023) {
            return 1023;
        } else {
            return progress;
        }
    }

    private void advance(int delta) {
        int age = (packedState >>> 16) + delta;
        int type = packedState & 255;
        // Smoke plumes (15) skip the expiry check and stay until initPool resets the pool. Other
        // types are removed once their age passes their lifetime, yet the rest of this method
        // still runs in that pass.
        switch (packedState & 0xFF) {
            case 15:
                break;
            default:
                if (age > getLifetime()) {
                    removeSelf();
                }
                break;
        }
        this.packedState = this.packedState & 65535 | age << 16;
        switch (type) {
            case 6:
                // The spray emitter keeps its side in dx. On every third tick it adds a spray at y
                // 50 and a random x starting at 6, moved right by 87 for side 1.
                if (AppTHQpuqu.tick % 3 != 0) {
                    break;
                }
                int progress = 6 + AppTHQpuqu.randomInt(31);
                int sideOffset = (dx == 1 ? 1 : 0) != 0 ? 87 : 0;
                progress += sideOffset;
                spawnSpray(progress, 50, 3, 180);
                break;
            case 8:
                // The bolt emitter reads its interval from dx and its side from duration. On each
                // tick that is a multiple of the interval, it fires a bolt from (21, 32), or (108,
                // 32) for side 1, to a random point around that spot.
                if (AppTHQpuqu.tick % dx != 0) {
                    break;
                }
                int baseX = 21;
                int baseY = 32;
                if ((duration == 1 ? 1 : 0) != 0) {
                    baseX += 87;
                }
                int randomOffsetX = -31 + AppTHQpuqu.randomInt(62);
                int targetY = -4 + AppTHQpuqu.randomInt(72);
                spawnBolt(baseX + randomOffsetX, targetY, baseX, baseY, AppTHQpuqu.turnState);
                break;
            case 11:
                if ((AppTHQpuqu.tick & 1) != 0) {
                    break;
                }
                // For the fireball, x and y are the start and dx and duration are the end. On even
                // ticks, progress 512 places the spray halfway along, and a random sideways offset
                // built from sinScaled at angle+90 and angle+180 scatters it. The spray count
                // comes from speed.
                progress = getProgress();
                int deltaX = -(x - dx);
                int deltaY = -(y - duration);
                int midX = x + (deltaX * progress >> 10);
                int midY = y + (deltaY * progress >> 10);
                int angle = AppTHQpuqu.angleOf((long) -deltaY << 32 | -deltaX & 0xffffffffL);
                int jitter = -4096 + AppTHQpuqu.randomInt(8192);
                int offsetX = (int) ((long) AppTHQpuqu.sinScaled(angle + 90, 4096) * (jitter * 5) >> 12);
                int offsetY = (int) ((long) AppTHQpuqu.sinScaled(angle + 90 + 90, 4096) * (jitter * 5) >> 12);
                spawnSpray(midX + (offsetX >> 12), midY + (offsetY >> 12), speed, angle);
                break;
        }
    }

    private void drawSelf() {
        // Types 6 and 8 have no case, because emitters only spawn other particles and draw nothing
        // themselves.
        switch (packedState & 255) {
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
}
