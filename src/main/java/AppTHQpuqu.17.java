import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;

    public static int selectedIndex;

    public static final int[] colorPalette = new int[16];

    public static int level2;
    public static int frameIndex;
    public static int animIndex;
    public static byte[][] tileData2;

    public static int pageIndex;

    public static Image[] images2;
    public static int flags;

    public static Layer activeLayer;
    public static final long[] keyCodes;
    public static final long[] imageSizes;

    public static byte checksumB;

    public static boolean stateFlag;

    public static Clock clock;

    /**
     * Mode 0 dirties layer 3; any other value dirties layer 4.
     */
    public static final void setState(int n) {
        setFlags((byte) (n == 0 ? 3 : 4));
    }

    public static byte[] buf;

    /**
     * Safe to call repeatedly: the null check makes later calls no-ops, and the next renderPending
     * or drawLayer rebuilds the caches through loadImages.
     */
    public static final void releaseImages() {
        if (cachedImages != null) {
            int n = 5;
            while (--n >= 0) {
                cachedImages[n] = null;
                cachedGraphics[n] = null;
            }

            cachedImages = null;
            cachedGraphics = null;

            System.gc();
        }
    }

    public static int offsetX;
    public static int offsetY;

    public static final void setFlags(byte b) {
        // 31 marks all five layers dirty at once and also sets blackWon, which makes drawLayerAt
        // repaint the layer backgrounds.
        if (b == 31) {
            checksumA = 31;
            blackWon = true;
            return;
        }

        // Any other value passes the same isBitSet(31, ...) test that drawLayer applies to a layer
        // index before its dirty bit is set.
        if (isBitSet(31, b)) {
            checksumA = (byte) setBit(checksumA, b, true);
        }
    }

    private static Image[] cachedImages;
    private static Graphics[] cachedGraphics;
    private static Graphics activeGraphics;

    public static final void renderPending() {
        if (cachedImages == null) {
            loadImages();
        }

        int n = 5;

        while (--n >= 0) {
            if (!isBitSet(3, n)) {
                drawLayer(n);
            }
        }
        
        // blackWon lasts for one pass only: the layers redrawn in this pass get their background
        // fill, and later redraws skip it.
        blackWon = false;
    }

    public static byte checksumA;
    public static boolean blackWon;
    public static boolean calvinActive;
    public static final int baseScale;
    public static boolean hasSkin;

    public static final void drawLayer(int n) {
        if (cachedImages == null) {
            loadImages();
        }

        calvinActive = true;

        if (isBitSet(31, n)) {
            // keyCodes[n] packs the layer position as x in the high 32 bits and y in the low 32
            // bits; for example (87L << 32) | 14 gives x 87, y 14. imageSizes packs width and
            // height the same way.
            long pos = keyCodes[n];

            long key  = pos;
            long size = pos;

            int x =  (int) (key >> 32);
            int y = (int) (size);

            // redraw a dirty layer into its cached image before blitting it
            if (isBitSet(checksumA, n)) {
                drawLayerAt(n, x, y);
                // The dirty bit is cleared only after the redraw, so the cached image is reused
                // until setFlags marks the layer again.
                checksumA = (byte) AppTHQpuqu.setBit(checksumA, n, false);
            }

            if (n == 2) {
                int yy = 0;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left
                // corner.
                graphics.drawImage(cachedImages[n], x, y + yy, 20);
            }
            else {
                graphics.drawImage(cachedImages[n], x, y, 20);
            }
        }

        calvinActive = false;
    }

    /**
     * Draws layer n into its cached image by swapping the shared graphics field for
     * cachedGraphics[n] and translating by -x, -y, so the draw routines below can keep using
     * screen coordinates. The previous context sits in the single activeGraphics field, so this
     * must not be nested. The translate back has to come before graphics is restored, or the
     * cached context keeps the offset.
     */
    public static final void drawLayerAt(int n, int x, int y) {
        activeGraphics = graphics;

        graphics = cachedGraphics[n];

        graphics.translate(-x, -y);

        switch (n) {
            case 0:
                drawMenuHeader(false);
                break;
            case 1:
                drawMenuHeader(true);
                break;
            case 2:
                if (blackWon) {
                    drawWaitingPanel();
                }
                
                drawSpellGrid(false, true);
                break;
            case 3:
                if (blackWon) {
                    long result = imageSizes[3];
                    int width  = (int) (result >> 32);
                    int height = (int) (result);

                    // The fill starts one pixel outside the layer and is 25 wider and 5 taller
                    // than the stored size, so it covers the layer's whole edge.
                    fillRectangle(graphics, -1, -1, width + 25, height + 5, 1578791);
                }
                
                showStatusPage();
                break;

            case 4:
                if (blackWon) {
                    long result = imageSizes[4];
                    int width  = (int) (result >> 32);
                    int height = (int) (result);

                    fillRectangle(graphics, 87, -1, width + 25, height + 5, 1578791);
                }

                drawDefaultPage();
                break;
        }

        graphics.translate(x, y);

        graphics = activeGraphics;
    }

    public static final void drawMeter(Particle p) {
        drawPackedRect(5629748651229320L, 0, 0);

        // For example, dx = 2 gives 7. The sine boost is made positive so the frame index only
        // moves down from there.
        int scale = (p.dx - 1 << 2) + 3;

        int theta = ((p.packedState >>> 16) * 180 / p.getLifetime());
        int boost = sinScaled(theta, 3);
        if (boost < 0) {
            boost = -boost;
        }

        drawFrameAt(graphics, 57, p.x, p.y, scale - boost);
        popTranslate();
    }

    public static final void drawDiamond(Graphics g, int cx, int cy, int a) {
        a >>= 1;
        // 180 / 256 is about 0.70. For a = 10, the half-size is 5 and sin is 3: a 6 by 10 centre
        // bar with two 2-pixel side bars gives an octagon. Sizes of 3 or less draw a plain square,
        // and 0 or 1 draws nothing.
        int sin = a * 180 >> 8;
        if (a > 1) {
            fillRect(g, cx - sin, cy - a, sin << 1, a << 1);
            fillRect(g, cx - a,  cy - sin, a - sin, sin << 1);
            fillRect(g, cx + sin, cy - sin, a - sin, sin << 1);
        }
        else {
            fillRect(g, cx - a, cy - a, a << 1, a << 1);
        }
    }

    public static final void drawSparks(Particle p) {
        int t = p.getProgress();

        int dx = p.dx;
        int dy = p.duration;
        int sp = p.speed;
        int extra = p.extra;

        // Reseeding from the particle keeps its random sequence the same every frame, so the
        // sparks do not flicker.
        Particle.frameCounter = p.x + (extra << 1);

        for (int i = 0; i < sp; i++) {
            // n ranges from 4096 to 8065, a speed factor of 1.0 to about 1.97 in 12-bit fixed
            // point.
            int n = 4096 + 81 * (Particle.mix(++Particle.frameCounter) % 50);
            int radius = (int) (((long) n * t) >> 12);
            
            int x = -((p.x - dx) * radius) >> 10;
            int y = -((p.y - dy) * radius) >> 10;

            if (radius <= 1024) {
                x += sinScaled((radius >> 1) % 360, 20480);
                y += sinScaled((radius >> 1) % 360 + 90, 20480);
                int jx = Particle.mix(++Particle.frameCounter) % 34;
                int jy = Particle.mix(++Particle.frameCounter) % 34;

                drawFrameAt(graphics, 57, ((p.x + x) >> 12) + jx, ((p.y + y) >> 12) + jy, (extra - 1 << 2) + (((1024 - radius) * 12 >> 10) & 3));
            }
        }
    }

    public static final void drawRain(Particle p) {
        int sp = p.dx;

        Particle.frameCounter = p.speed;

        int t = p.getProgress();
        // The thickness shrinks from 9 at t 0 down to 1 at t 1024.
        int r = ((8 * (1024 - t)) >> 10) + 1;

        graphics.setColor(mixColors(p.duration, 0xffffff, t >> 2));

        for (int i = 0; i < sp; i++) {
            int theta = -90 - (Particle.mix(++Particle.frameCounter) % 180);
            int x = (int) (((long) sinScaled(theta, 65536 * 4) * (Particle.mix(++Particle.frameCounter) % 4096)) >> 12);
            int y = (int) (((long) sinScaled(theta + 90, 65536 * 8) * (Particle.mix(++Particle.frameCounter) % 4096)) >> 12);

            y += t << 17 >> 10;

            x = (x * t) >> 10;
            y = (y * t) >> 10;

            drawDiamond(graphics, p.x + (x >> 12) + (Particle.mix(++Particle.frameCounter) % 17), p.y + (y >> 12) + (Particle.mix(++Particle.frameCounter) % 17), r);
        }

        int w = 56 * t >> 10;

        // w rises to 28 at half progress, then falls back to 0; t = 768 gives 42, mirrored to 14.
        if (w > 28) {
            w = 56 - w;
        }

        drawCircle(graphics, p.x - (w >> 1) + 8,  p.y - (w >> 1) + 8, w);
    }

    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int a) {
        int dx = x2 - x1;
        dx = (dx < 0) ? -dx : dx;
        int dy = y2 - y1;
        dy = (dy < 0) ? -dy : dy;
        int sx = 0, sy = 0;
        
        if(dx > dy) {
            sx = 0;
            sy = 1;
            y1 -= (a >> 1);
            y2 -= (a >> 1);
        }
        else {
            sx = 1;
            sy = 0;
            x1 -= (a >> 1);
            x2 -= (a >> 1);
        }
    
        // Draws a parallel one-pixel lines, offset across the main axis. For a = 3 the offsets are
        // 0, 1 and 2 from the original line. Zero or a negative a draws nothing.
        for (int i = 1; i < a + 1; i++) {
            int x3 = x1 + (sx * i);
            int y3 = y1 + (sy * i);
            int x4 = x2 + (sx * i);
            int y4 = y2 + (sy * i);

            drawLine(g, x3, y3, x4, y4);
        }
    }

    public static final void drawBurst(Particle p) {
        int unit = AppTHQpuqu.baseScale;

        Graphics g = graphics;

        // All bursts drawn with the same clock seed share one random sequence.
        Particle.frameCounter = clock.seed;

        int txp = p.x;
        int typ = p.y;
        int twx = p.dx;
        int twy = p.duration;

        int dx = txp - twx;
        int dy = typ - twy;

        int rx  = 0;
        int ry  = 0;

        int ox = txp;
        int oy = typ;

        int o = 100000;

        int V = (int) (((long) o * unit) >> 12);

        int l = 5;

        // The names are swapped: yRef is the x step and xRef the y step, each a fifth of the way
        // from the start to (dx, duration).
        int yRef = -dx / 5;
        int xRef = -dy / 5;

        for (int i = 0; i < l; i++) {
            int c = mixColors(16777215, 7829503, 51 * i);
            g.setColor(c);

            int tx = ox;
            int ty = oy;

            int j = -V + (Particle.mix(++Particle.frameCounter) % (V << 1));

            // (rx, ry) runs perpendicular to the step, so j bends each joint sideways by a random
            // amount within about ±V.
            rx = -(int) (((long) (xRef >> 6) * j) >> 12);
            ry = (int) (((long) (yRef >> 6) * j) >> 12);

            txp += yRef;
            typ += xRef;

            ox = txp + rx;
            oy = typ + ry;

            // The last joint snaps exactly to the target so that the /5 rounding and the jitter
            // never leave a gap at the end.
            if (i == l - 1) {
                ox = twx;
                oy = twy;
            }

            int m = i + 2;
            if (m > 4) {
                m = 4;
            }

            m <<= 12;
            m = (int) (((long) m * unit) >> 12);

            drawThickLine(g, tx >> 12, ty >> 12, ox >> 12, oy >> 12, m >> 12);
        }

        // drawCounter reads this to choose between the left (x 6) and right (x 93) box.
        Particle.pendingLayer = p.extra;
    }

    public static final void drawCounter() {
        if ((flags & 1) == 0) {
            graphics.setColor(0xffffff);

            int xx = 6;

            if (Particle.pendingLayer == 0) {
                xx += 87;
            }

            fillRect(graphics, xx, 14, 31, 36);
        }
    }

    public static final void drawStars(Particle p) {
        Graphics g = graphics;

        int n = p.dx;
        int ang = p.extra;

        Particle.frameCounter = p.duration;

        int t0 = p.getProgress();

        int x = p.x;
        int y = p.y;

        int dx = sinScaled(ang, 1500);
        int dy = sinScaled(ang + 90, 1500);

        for (int i = 0; i < n; i++) {
            int r = (int) ((((long) (((Particle.mix(++Particle.frameCounter) % 45000) + 15000 ) * 5) * baseScale)) >> 12);
            int L = 512 + Particle.mix(++Particle.frameCounter) % 512;

            int ex = (r * dx >> 10) * t0 >> 10;
            int ey = (r * dy >> 10) * t0 >> 10;

            int spread = -400 + Particle.mix(++Particle.frameCounter) % 800;
            int px = (-ey >> 10) * spread;
            int py = (ex >> 10) * spread;

            int sx = x + ex + px;
            int sy = y + ey + py;

            // Parabolic drop: at t0 = 1024, h = -15000 * 15 = -225000, about 54 pixels after >>
            // 12, so sy moves down by that much.
            int ten = -15000;
            int h = (ten * t0) >> 10;
            h = ((h * t0) >> 10) * 15;

            sy -= h;

            g.setColor(0xffffff);

            // Each streak has its own lifetime L in 512..1023 of the 1024 progress range; its tail
            // shrinks to nothing as t0 nears L.
            if (t0 < L) {
                int t = (t0 << 10) / L;

                if (t < 1024) {
                    t = 1024 - t;
                    int tx = sx + (((ex + px) / 5 * t >> 10) << 1);
                    int ty = sy + (((ey + py - h) / 5 * t >> 10) << 1);

                    drawLine(g,  sx >> 12, sy >> 12, tx >> 12, ty >> 12);
                }
            }
        }

        n <<= 1;

        for (int i = 0; i < n; i++) {
            int r = (int) ((((long) (Particle.mix(++Particle.frameCounter) % 35000) << 3) * baseScale) >> 12);
            int L = 512 + Particle.mix(++Particle.frameCounter) % 512;

            int ex = (r * dx >> 10) * t0 >> 10;
            int ey = (r * dy >> 10) * t0 >> 10;

            int spread = -256 + Particle.mix(++Particle.frameCounter) % 512;
            int px = (-ey >> 10) * spread;
            int py = (ex >> 10) * spread;

            int sx = x + ex + px;
            int sy = y + ey + py;

            g.setColor(0xffffff);

            if (t0 < L) {
                int t = (t0 << 10) / L;

                if (t < 1024) {
                    // size runs 0..15 over the lifetime and is mirrored above 7, so diamonds grow
                    // to 7 and shrink back.
                    int size = t << 4 >> 10;

                    if (size > 7) {
                        size = 15 - size;
                    }

                    int colorIndex = 15;
                    int blendIndex = 6 * t >> 10;
                    int frame = 0;
                    int color = getTileValue(colorIndex, blendIndex, frame);

                    g.setColor(color);
                    drawDiamond(g,  sx >> 12, sy >> 12, size);
                }
            }
        }
    }

    public static final void drawRing(Particle p) {
        Particle.frameCounter = p.x;

        int t = p.getProgress();
        int n = p.dx;
        int frame = p.duration;

        int a = (t << 1) % 360;
        // n must be non-zero. The spacing of 720 / n spreads the points over two full turns.
        int unit = 2000 / n;

        for (int r = 0; r < n; r++) {
            // In the last quarter of the progress the rotation freezes at 96 degrees and the
            // points scatter with random velocities that grow with t - 768.
            if (t > 768) {
                a = 96;
            }

            int theta = r * (720 / n);

            int radius = (int) ((((long) (t << 8) * (unit * ((r + 1) << 1))) >> 12));

            radius = (int) ((((long) radius * baseScale)) >> 12);

            int x = p.x + sinScaled(a + theta, radius);
            int y = p.y + sinScaled(a + theta + 90, radius);

            if (t > 768) {
                int T = (t - 768);
                T <<= 2;

                int vx = ((-150000 + (Particle.mix(++Particle.frameCounter) % 300000)) * T) >> 10;
                int vy = ((-150000 + (Particle.mix(++Particle.frameCounter) % 300000)) * T) >> 10;

                vx = (int) ((((long) vx * baseScale)) >> 12);
                vy = (int) ((((long) vy * baseScale)) >> 12);

                x += vx;
                y += vy;
            }

            // k runs 0..7 for t below 1024 and is mirrored above 3, so the frame goes 3, 2, 1, 0
            // and back.
            int k = t << 3;
            k >>= 10;

            if (k > 3) {
                k = 7 - k;
            }

            int rand = 3 - k;

            drawFrameAt(graphics, 57, x >> 12, y >> 12, (frame << 2) + rand);
        }
    }

    public static final void drawPulse(Particle p) {
        // A fixed seed gives the same pattern on every call; only the progress moves it.
        Particle.frameCounter = 8999;

        int t = p.getProgress();
        int n = p.dx;

        int defaultX = 6;
        int defaultY = 14;

        int x = defaultX << 12;
        int y = defaultY << 12;

        // The base points 6,14 and 93,14 match the 31 by 36 boxes in drawCounter.
        boolean c = (checksumB == 0);
        if (!c) {
            x += 87 << 12;
            y += 0 << 12;
        }

        for (int i = 0; i < n; i++) {
            int r = 4096 + 81 * (Particle.mix(++Particle.frameCounter) % 50);
            int pt = (int) ((long) r * t >> 12);

            int px = x;
            int py = y;

            px += Particle.mix(++Particle.frameCounter) % (31 << 12);
            py += ((r = Particle.mix(++Particle.frameCounter) % 36 + 4) << 12) * pt >> 10;

            // pt stretches the progress by 1.0 to about 1.97, so each particle finishes at a
            // different time and is skipped once pt reaches 1024.
            if (pt < 1024) {
                pt <<= 3;
                pt >>= 10;

                if (pt > 3) {
                    pt = 7 - pt;
                }

                int frame = 3 - pt;
                drawFrameAt(graphics, 57, px >> 12, py >> 12, frame);
            }
        }
    }

    public static final void drawGlow(Particle p) {
        Particle.frameCounter = p.x;

        int t = p.getProgress();
        int r = 4096 + 81 * (Particle.mix(++Particle.frameCounter) % 50);
        int tr = (int) ((long) r * t >> 12);

        int color = mixColors(267386880, 0xffffff, tr >> 2);

        graphics.setColor(color);

        int thickness = ((8 * (1024 - tr)) >> 10) + 1;

        int dx = p.dx - p.speed;
        int dy = p.duration - p.extra;

        int ox = p.dx - ((dx * tr) >> 10);
        int oy = p.duration - ((dy * tr) >> 10);

        // Once tr reaches 1024 the trail has fully shrunk and nothing is drawn.
        if (tr < 1024) {
            drawThickLine(graphics, p.x, p.y, ox, oy, thickness);
        }
    }

    public static final void drawTarget(Particle p) {
        int t = p.getProgress();

        int sx =  -(p.x - p.dx);
        int sy = -(p.y - p.duration);

        // The 34-unit delay keeps the target at its start briefly. It then reaches only (1024 -
        // 34) / 1024 of the way at full progress.
        t -= 34;
        if (t < 0) {
            t = 0;
        }

        int px = (sx * t) >> 10;
        int py = (sy * t) >> 10;

        px += p.x;
        py += p.y;

        graphics.setColor(0xff, 0x64, 0x20);
        fillCircle(graphics, px, py, 12);
        graphics.setColor(0xff, 0xdc, 0x20);
        fillCircle(graphics, px, py, 8);
    }

    public static final void drawSpokes(Particle p) {
        Particle.frameCounter = p.x;

        int t = p.getProgress();
        int n = p.dx;

        // n must be non-zero. If it does not divide 360, the integer spacing leaves a wider gap
        // after the last spoke.
        int units = 360 / n;

        // 655360 is 160 pixels in 12-bit fixed point, the spoke length at full progress.
        int r = 655360 * t >> 10;

        for (int i = 0; i < n; i++) {
            int x = sinScaled(i * units, r);
            int y = sinScaled(i * units + 90, r);

            int j = 0;

            if (t > 512) {
                j = ((t - 512) << 1) << 2 >> 10;
            }

            drawFrameAt(graphics, 57, p.x + (x >> 12), p.y + (y >> 12), 12 + j);
        }
    }

    public static final void drawShadow(Particle p) {
        if ((getActiveMask() & 8) != 0 && !hasSkin && isMenuIdleState()) {
            Graphics g = graphics;

            Particle.frameCounter = p.x;

            int lifetime = getFrameTime();
            int tx = -(offsetX >> 12);
            int ty = -(offsetY >> 12);

            int px = p.x + tx;
            int py = p.y - ty;

            for (int i = 0; i < 2; i++) {
                drawFrameAt(g, 97, px - 1 + (randomInt(17) >> 3), py - 1 + (randomInt(17) >> 3), randomInt(4));
            }

            for (int i = 0; i < 10; i++) {
                int n = p.dx;
                // n must be non-zero. step wraps every n, giving each puff a random rise rate tied
                // to the frame time.
                int step = (((Particle.mix(++Particle.frameCounter) % 150) + 20) * lifetime / 150 / 50) % n;
                int y = (step << 10) / n;

                int o = (-22 + Particle.mix(++Particle.frameCounter) % 44) * y;

                o >>= 1;
                o >>= 10;

                int r = (10 * y) >> 10;

                if (r > 4) {
                    r = 4;
                }

                drawFrameAt(g, 96, px + o, py + 7 - step, r);
            }
        }
    }

    public static final void fillPattern(int n, int ang, int y) {
        Graphics g = graphics;

        int x = 0;

        int xx = x;
        int yy = y;

        int dx = getFrameWidth(n);
        int dy = getFrameHeight(n);

        // This ends only if getFrameWidth and getFrameHeight are positive. Every row restarts at x
        // 0 and the last row may run past the screen edge.
        while (true) {
            drawFrameAt(g, n, xx, yy, ang);

            xx += dx;

            if (xx >= screenWidth) {
                xx = x;

                yy += dy;

                if (yy >= screenHeight) {
                    break;
                }
            }
        }
    }

    public static final void drawGradient(int a, int b, int y, int w) {
        Graphics g = graphics;

        // w + 1 bands, each 2 pixels tall, with weights going from all a to all b. Bands overlap
        // when w is small; for example w = 3 puts them at y, y, y + 1 and y + 2.
        for (int i = 0; i <= w; i++) {
            int ratio = w - i;
            int color = blendColor(a, ratio, b, i);

            fillRectangle(g, 0, y + (w * i) / (w + 1), screenWidth, 2, color);
        }

        fillRectangle(g, 0, 0, screenWidth, y, a);
        fillRectangle(g, 0, y + w, screenWidth, screenHeight - (y + w), b);
    }

    public static final void applyEffect(int type, long titleLabel, Layer layer) {
        drawPackedRect(titleLabel, 0, 0);

        int n = -1;

        // Only the single-bit types 1, 2, 4 and 8 pick a frame; any other type draws just the
        // packed rectangle.
        switch (type) {
            case 1:
                n = 0;
                break;
            case 2:
                n = 3;
                break;
            case 4:
                n = 2;
                break;
            case 8:
                n = 1;
                break;
        }

        if (n >= 0) {
            drawFrameAt(graphics, 32, 0, 0, n);
        }

        popTranslate();
    }

    public static final void drawBox(int x, int y, int w, int h, int color, int accent, byte flags) {
        Graphics g = graphics;

        fillRectangle(g, x, y, w, h, color);

        g.setColor(accent);

        // bit 1: top, 2: bottom, 4: left, 8: right edge
        if ((flags & 1) != 0) {
            drawHorizontalLine(g, x, y, x + w);
        }

        if ((flags & 2) != 0) {
            drawHorizontalLine(g, x, y + h - 1, x + w);
        }

        if ((flags & 4) != 0) {
            drawVerticalLine(g, x, y, y + h);
        }

        if ((flags & 8) != 0) {
            drawVerticalLine(g,  x + w - 1, y, y + h);
        }
    }

    public static final void drawFrame(int x, int y, int w, int h, byte color) {
        Graphics g = graphics;

        int c0  = 0;
        int c1  = 0;

        switch (color) {
            case 0:
                c0 = 0xb4e704;
                c1 = 0x3f6a00;
                break;

            case 1: //yellow
                c0 = 0xffcc00;
                c1 = 0xee2200;
                break;

            case 2:
                c0 = 0x99aaaa;
                c1 = 0x445555;
                break;

            case 3: {
                c0 = 0xb4e704;
                c1 = 0x3f6a00;
            }
            break;

        }

        g.setColor(c0);

        // These two outlines are placed at 1,1 and 2,2 regardless of x and y. They line up with
        // the edges below only when x and y are 0.
        drawRect(g, 1, 1, w - 3, h - 4);
        drawRect(g, 2, 2, w - 5, h - 4);

        g.setColor(c1);

        // The edges leave 2 pixels free at each end, and the single pixels fill the corners to
        // round them. Any other color value leaves both colors 0.
        fillRect(g, x, y + 2, 1, h - 4);
        fillRect(g, x + w - 1, y + 2, 1, h - 4);
        fillRect(g, x + 2, y, w - 4, 1);
        fillRect(g, x + 2, y + h - 1, w - 4, 1);
        fillRect(g, x + 1, y + 1, 1, 1);
        fillRect(g, x + w - 2, y + 1, 1, 1);
        fillRect(g, x + 1, y + h - 2, 1, 1);
        fillRect(g, x + w - 2, y + h - 2, 1, 1);
        fillRect(g, x + 3, y + 3, 1, 1);
        fillRect(g, x + 3, y + h - 4, 1, 1);
        fillRect(g, x + w - 4, y + 3, 1, 1);
        fillRect(g, x + w - 4, y + h - 4, 1, 1);
    }
}
