import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Positions are packed into a long: fixed-point x (12 fractional bits) in the high 32 bits and
 * fixed-point y in the low 32 bits. bestTimeMs holds the current position, endTime the target (-1
 * when there is none) and lastRunMs the per-tick velocity.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {

    public static int screenWidth, screenHeight;

    public static final int[] colorPalette = new int[16];

    public static int level2;

    public static final MenuItem[] menuItems = new MenuItem[15];
    private static boolean[] flags3 = new boolean[]{true, true, true};
    public static boolean alternate;
    public static boolean[] dirty = new boolean[3];
    public static Display display;
    public static final String[] strings = new String[616];
    public static final int[] stringOffsets = new int[616];
    public static final int[] levelTable = new int[91];
    public static int frameIndex;
    public static int animIndex;
    public static byte[][] tileData;
    public static int cameraY;
    public static boolean flipEnabled;
    public static int timer2;
    public static int cursorX;
    public static int cursorIndex;
    public static final long[] imageSizes;

    public static AppTHQpuqu instance;
    public static byte cursorByte;
    public static int stepCount;
    public static int gridRow;
    public static int bonus;
    public static int lastPageIndex;
    public static PlayerState[] players;
    public static byte aiMode;
    public static Graphics graphics;
    public static int[] cellLimits;
    public static int arValue;
    public static int ammo2;
    public static byte[] buf;
    public static byte buttonUp;
    public static boolean pending;
    public static int bossMaxHp;
    public static PlayerState player;
    public static PlayerState opponent;
    public static boolean drawPending;
    public static boolean busy;
    public static final byte[] adjacency;
    public static final int[] bitMasks;
    public static int offsetX;
    public static int offsetY;
    public static int barOffsetX;
    public static int barOffsetY;
    public static byte cursorSuit;
    public static long bestTimeMs;
    public static long endTime;
    public static long lastRunMs;
    public static boolean isEnabled;
    public static byte[] bitMask;
    public static byte fillColor;
    public static long bestTime;
    public static boolean isLocked;
    public static boolean isActive;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static boolean debugOverride;
    public static boolean isDirty;
    public static boolean autoPlay2;
    private static Image[] cachedImages;
    public static Menu currentMenu;
    private static Graphics[] cachedGraphics;
    public static int idleTicks;

    public static final void refreshBoardState() {
        PlayerState player;
        if ((player = AppTHQpuqu.player) == null) {
            return;
        }
        byte selected = player.currentCell;
        // Reset before drawing, because drawLink sets bonusB only for the selected edge when it is
        // in a pile.
        bonusB = -1;
        bestTime = 0L;
        // There are 52 links, four per cell for 13 cells. link >> 2 is the cell and link & 3 the
        // direction slot. bestTime is reused as a 64-bit mask of links already drawn.
        for (int link = 0; link < 52; link++) {
            int row = link >> 2;
            byte adj = adjacency[link];
            PlayerState owner = player;
            int fromCell = row;
            // A link is drawn only when both of its end cells are visited, unless autoPlay2 and
            // debugOverride are both set. An adjacency entry of -1 means there is no neighbour in
            // that direction.
            if ((autoPlay2 && debugOverride ? true : fromCell >= 0 && isBitSet((long) owner.visitedCells, (long) fromCell)) && (autoPlay2 && debugOverride ? true : adj >= 0 && isBitSet((long) owner.visitedCells, (long) adj))) {
                long bit = 1L << (int) (long) link;
                if ((bestTime & bit) == 0L && adj != -1) {
                    int reverse = rotateDirection(adj, link & 3);
                    drawLink(row, adj);
                    bestTime |= bit;
                    // The reverse slot is marked as well, so a two-way connection is drawn once
                    // and not twice. For example, link 9 (cell 2, slot 1) to cell 5 also marks
                    // link 20 when adjacency[20] is 2.
                    if (adjacency[reverse] == row) {
                        bestTime |= 1L << (int) (long) reverse;
                    }
                }
            }
        }
        boolean blocked = isPlayerTurn();
        for (byte cell = 0; cell < 13; cell++) {
            PlayerState owner = player;
            byte checked = cell;
            if ((autoPlay2 && debugOverride ? true : checked >= 0 && isBitSet((long) owner.visitedCells, (long) checked))) {
                drawItemSlot(cell, selected == cell, blocked);
            }
        }
        // The selected cell is drawn a second time after the loop so that it sits on top of its
        // neighbours.
        PlayerState owner = player;
        byte cell = selected;
        if ((autoPlay2 && debugOverride ? true : cell >= 0 && isBitSet((long) owner.visitedCells, (long) cell))) {
            drawItemSlot(selected, true, blocked);
        }
        drawPlayerSprite(player, selected);
        if (busy) {
            drawText(8, getString(2), 3);
        }
    }

    public static final String getDefaultLabel() {
        return "";
    }

    /**
     * Gives the adjacency index of the opposite slot on the given cell, pairing slot 0 with 1 and
     * slot 2 with 3. For example, cell 5 with dir 2 gives 20 + 3 = 23.
     */
    public static final int rotateDirection(int cell, int dir) {
        return (cell << 2) + (dir == 0 ? 1 : dir == 1 ? 0 : dir == 2 ? 3 : 2);
    }

    private static final void drawLink(int from, int to) {
        int slotA;
        int hA = (slotA = getSlotIconId(from)) < 0 ? 1 : spriteWidth(slotA);
        int x1 = getCellPixel(from, true) + (hA >> 1);
        int y1 = getCellPixel(from, false);
        int slotB;
        int hB = (slotB = getSlotIconId(to)) < 0 ? 1 : spriteWidth(slotB);
        int x2 = getCellPixel(to, true) + (hB >> 1);
        int y2 = getCellPixel(to, false);
        boolean inPile = isCardInPile(from, to);
        boolean selectedEdge = isSelectedEdge(from, to);
        // The edge between the cursor cell and the current cell is drawn red (0xFF0000) and every
        // other edge black.
        Graphics g;
        (g = graphics).setColor(selectedEdge ? 16711680 : 0);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int len2;
        int len;
        // steps is the link length in whole pixels. sqrtFixed takes and returns 12-bit fixed
        // point, so the value is shifted back down by 12.
        int steps = (len = sqrtFixed((len2 = dx * dx + dy * dy) << 12)) >> 12;
        // Dots are normally spaced 12 pixels apart. For links of 12 pixels or less the spacing is
        // halved to 6, and at least one dot is always drawn.
        int stepSize = 12;
        int stepX = dx * 12 / steps;
        int stepY = dy * 12 / steps;
        if (steps <= 12) {
            stepX = steps >> 1;
            stepSize = 6;
        }
        int px = x1 + stepX;
        int py = y1 + stepY;
        int count = max(1, steps / stepSize);
        while (--count >= 0) {
            drawFrameAt(g, 59, px, py, inPile ? 1 : 0);
            px += stepX;
            py += stepY;
        }
        if (inPile && selectedEdge) {
            int ax;
            // Marks the midpoint of the edge, offset by 2 pixels, for use by other drawing code.
            bonusB = 0 + min(x1, x2) + (((ax = x1 - x2) < 0 ? -ax : ax) >> 1) - 2;
            int ay;
            bonusC = 0 + min(y1, y2) + (((ay = y1 - y2) < 0 ? -ay : ay) >> 1) - 2;
        }
    }

    private static final boolean isSelectedEdge(int from, int to) {
        // The edge counts in either direction between the cursor cell and the player's current
        // cell.
        if (from == cursorSuit && to == player.currentCell || to == cursorSuit && from == player.currentCell) {
            return true;
        }
        return false;
    }

    public static void setBusyFlag() {
        busy = true;
    }

    public static boolean isReady() {
        return true;
    }

    public final void clearBusyFlag() {
        busy = false;
    }

    public static void restartLevel2() {
        refreshScreens();
    }

    public static void updateGameTick() {
        // A position of zero means it was never set, so it is placed at the current cell first.
        if (bestTimeMs == 0L) {
            resetPosition();
        }
        if (playFirstCard()) {
            return;
        }
        PlayerState player = AppTHQpuqu.player;
        // While a target is set, the marker keeps moving. Once it reaches or passes the target,
        // the move is committed.
        if (hasTarget()) {
            if (advancePosition()) {
                commitMove(true);
                setPendingKey(78);
                return;
            }
        } else {
            if (!isPathFinished()) {
                advanceToNextCell();
                playSoundForIndex((byte) 0);
                return;
            }
            // Input is throttled: nothing happens until more than 200 units have passed since
            // bonusA was last stamped.
            if (isKeyHeld() && isPlayerReady() - bonusA > 200) {
                if (getRemainingTime() > 200) {
                    bonusA = isPlayerReady();
                    playSoundForIndex((byte) 1);
                    return;
                }
                refreshScreens();
                return;
            }
            if (busy) {
                setPendingKey(73);
                return;
            }
            if (isPlayerDone()) {
                playSoundForIndex((byte) 2);
                return;
            }
            if (getPileState(16L) > 0) {
                playSoundForIndex((byte) 1);
                return;
            }
            int move;
            if ((move = pollMove()) != 0) {
                cursorSuit = lookupNeighbor(player.currentCell, move);
                buildPath(player.currentCell, cursorSuit);
                if (cursorSuit != -1 && (autoPlay2 && debugOverride ? true : cursorSuit >= 0 && isBitSet((long) player.visitedCells, (long) cursorSuit))) {
                    drawPending = false;
                    playSoundForIndex((byte) 0);
                    return;
                }
                cursorSuit = -1;
                return;
            }
            fireEvent((byte) 8);
        }
    }

    public static final boolean advancePosition() {
        // The side of the target on each axis must be recorded before the step, so that
        // hasCrossedTarget can compare it afterwards.
        updateDirections();
        long g = bestTimeMs;
        long t = lastRunMs;
        // Each 32-bit half is added on its own, so a carry or overflow in y never spills into x.
        bestTimeMs = (long) ((int) (g >> 32) + (int) (t >> 32)) << 32 | (int) g + (int) t & 0xffffffffL;
        updateViewOffsets();
        return hasCrossedTarget();
    }

    public static final byte lookupNeighbor(int cell, int dir) {
        return adjacency[(cell << 2) + movePosition(dir)];
    }

    public static final void resetPosition() {
        if (player == null) {
            return;
        }
        bestTimeMs = cellPosition(player.currentCell);
        updateViewOffsets();
        clearPath();
        cursorSuit = -1;
        endTime = -1L;
    }

    public static final void commitMove(boolean flag) {
        // The marker snaps to the target first. A target set by setTargetMidpoint is not a cell
        // position, so isTargetValid fails and the cell is not changed.
        bestTimeMs = endTime;
        endTime = -1L;
        if (isTargetValid()) {
            applyMove(flag);
        }
        updateMinBounds();
    }

    public static boolean canAdvancePathOk() {
        // Returns false when pile 17 is at 2 or more while pile 16 is empty or negative.
        if (getPileState(17L) >= 2 && getPileState(16L) <= 0) {
            return false;
        }
        return true;
    }

    public static final boolean isTargetValid() {
        // This is true when there is no cursor target, or when the position exactly equals the
        // cursor cell's packed position.
        if (cursorSuit != -1 && bestTimeMs != cellPosition(cursorSuit)) {
            return false;
        }
        return true;
    }

    public static final void applyMove(boolean flag) {
        // Velocity is cleared, and screens are refreshed before currentCell changes.
        lastRunMs = 0L;
        refreshScreens();
        player.currentCell = cursorSuit;
        cursorSuit = -1;
        if (flag) {
            startCurrentTurn();
        }
    }

    public static final boolean hasTarget() {
        if (endTime != -1L) {
            return true;
        }
        return false;
    }

    public static final boolean hasCrossedTarget() {
        long g;
        long h;
        long g1;
        long h1;
        // Returns false only while the position is still on the same side of the target on both
        // axes. Passing it on either axis ends the move.
        if (isLocked == (int) ((g = bestTimeMs) >> 32) < (int) ((h = endTime) >> 32)
                && isActive == (int) (g1 = bestTimeMs) < (int) (h1 = endTime)) {
            return false;
        }
        return true;
    }

    public static final void updateViewOffsets() {
        if (!Config.alternateLayout) {
            long g;
            // 360448 is 88 << 12, so the view is offset 88 pixels left of the marker and clamped
            // to 0..176 pixels.
            int x = (int) ((g = bestTimeMs) >> 32) - 360448;
            int y = 176;
            offsetX = clamp(x, 0, 176 << 12);
        } else {
            long g;
            int x = (int) ((g = bestTimeMs) >> 32) - 360448;
            int y = 176;
            offsetX = clamp(x, 0, 176 << 12);
        }
        long g;
        // The shift binds after the subtraction, giving (156 << 12 - y) >> 2, with a floor of 0.
        offsetY = max(0, 638976 - (int) (g = bestTimeMs) >> 2);
        updateMinBounds();
    }

    private static final void updateMinBounds() {
        long g;
        int x = (int) ((g = bestTimeMs) >> 32);
        int xc = 77;
        // The x offset is taken relative to pixel 77, and the y offset relative to pixel 130 and
        // then divided by 8.
        barOffsetX = x - (77 << 12);
        long g1;
        int y = (int) (g1 = bestTimeMs);
        int yc = 130;
        barOffsetY = y - (130 << 12) >> 3;
    }

    private static final void updateDirections() {
        long g;
        long h;
        isLocked = (int) ((g = bestTimeMs) >> 32) < (int) ((h = endTime) >> 32);
        long g1;
        long h1;
        isActive = (int) (g1 = bestTimeMs) < (int) (h1 = endTime);
    }

    private static final int pollMove() {
        // Returns 0 while the 200-unit throttle is still running. bonusA is re-stamped only when
        // some key is reported.
        if (isPlayerReady() - bonusA <= 200) {
            return 0;
        }
        int keys;
        if ((keys = computeFlags(false, true, true, true, true)) != 0) {
            bonusA = isPlayerReady();
        }
        return keys;
    }

    private static final int movePosition(int dir) {
        // The direction bits are 1 up, 2 right, 4 down and 8 left. Opposite bits cancel each other
        // out.
        int dx = ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
        int dy = ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
        int result = -1;
        // A vertical move wins over a horizontal one on a diagonal. Up maps to slot 1, down to 0,
        // left to 2 and right to 3, and no movement gives -1.
        if (dy < 0) {
            result = 1;
        } else if (dy > 0) {
            result = 0;
        } else if (dx < 0) {
            result = 2;
        } else if (dx > 0) {
            result = 3;
        }
        return result;
    }

    public static void checkScoreLimit() {
        if (getRemainingTime() >= 1100) {
            setPendingKey(78);
        }
    }

    public static void setTargetMidpoint() {
        long g = bestTimeMs;
        long c = cellPosition(cursorSuit);
        long g1 = bestTimeMs;
        // The target becomes halfway between the marker and the cursor cell on each axis, with
        // division truncating toward zero. For example, x 10 << 12 toward 20 << 12 gives 15 << 12.
        long diff = (long) ((int) (c >> 32) - (int) (g1 >> 32)) << 32 | (int) c - (int) g1 & 0xffffffffL;
        int two = 2;
        long half = (long) ((int) (diff >> 32) / two) << 32 | (int) diff / two & 0xffffffffL;
        endTime = (long) ((int) (g >> 32) + (int) (half >> 32)) << 32 | (int) g + (int) half & 0xffffffffL;
        updateVelocity();
    }

    public static void moveToSelected() {
        moveTo(cursorSuit);
    }

    public static final void moveTo(byte cell) {
        if (cell == -1) {
            return;
        }
        endTime = cellPosition(cell);
        updateVelocity();
    }

    // Packs a cell's fixed-point x into the high 32 bits and y into the low 32 bits.
    public static long cellPosition(byte cell) {
        return (long) cellX(cell) << 32 | cellY(cell) & 0xffffffffL;
    }

    public static void selectCurrentCell() {
        cursorSuit = player.currentCell;
        endTime = cellPosition(cursorSuit);
        updateVelocity();
    }

    /**
     * Scales the direction to the target to a length of 24576 (6.0 in fixed point). For example, a
     * delta of (3, 4) << 12 gives m = 5 << 12 and a velocity of about (14745, 19660), that is
     * (3.6, 4.8).
     */
    private static final void updateVelocity() {
        long end = endTime;
        long g = bestTimeMs;
        long diff = (long) ((int) (end >> 32) - (int) (g >> 32)) << 32 | (int) end - (int) g & 0xffffffffL;
        long d1 = diff;
        long d2 = diff;
        int dxi = (int) (diff >> 32);
        long d3 = d1;
        int dyi = (int) d1;
        int m = sqrtFixed((int) ((long) dxi * dxi >> 12) + (int) ((long) dyi * dyi >> 12));
        lastRunMs = (long) (int) (((long) (int) ((long) 24576 * dxi >> 12) << 12) / m) << 32
                | (int) (((long) (int) ((long) 24576 * dyi >> 12) << 12) / m) & 0xffffffffL;
        isEnabled = (octantOfLong(lastRunMs) & 8) != 0;
    }

    private static final int cellX(int cell) {
        int v;
        // cellData holds four entries per cell. Entry 0 is x, entry 1 is y and entry 2 is compared
        // in hasLink.
        return (v = LookupTables.cellData[cell << 2]) << 12;
    }

    private static final int cellY(int cell) {
        int v;
        // The y axis is flipped: the result is 215 minus the stored y, in fixed point.
        return (v = 208 - LookupTables.cellData[(cell << 2) + 1] + 7) << 12;
    }

    public static final boolean hasLink(byte a, byte b) {
        if (LookupTables.cellData[(a << 2) + 2] == b) {
            return true;
        }
        return false;
    }

    /**
     * Fills bitMask with direction bits from one cell to the other, ending with -1. fillColor is
     * the index of the last step taken, and -1 means there is no path. The return value is the
     * step count.
     */
    public static final int buildPath(byte from, byte to) {
        if (from != to && from != -1 && to != -1) {
            fillColor = 0;
            byte n = 0;
            byte cur = from;
            do {
                bitMask[n] = stepDirection(cur, to);
                cur = lookupNeighbor(cur, bitMask[n]);
                n++;
            } while (cur != to);
            bitMask[n] = -1;
            return n;
        }
        clearPath();
        return 0;
    }

    public static final void clearPath() {
        bitMask[0] = -1;
        fillColor = -1;
    }

    private static final byte stepDirection(byte a, byte b) {
        // bitMasks[a] packs a 2-bit code for each destination b. The code c becomes the direction
        // bit 1 << c, as movePosition expects.
        return (byte) (1 << (bitMasks[a] >> (b << 1) & 3));
    }

    public static boolean canAdvancePath() {
        return isPathFinished();
    }

    private static final boolean isPathFinished() {
        // When fillColor is -1, this checks bitMask[0], so a cleared path counts as finished.
        if (bitMask[fillColor + 1] == -1) {
            return true;
        }
        return false;
    }

    private static final void advanceToNextCell() {
        fillColor++;
        cursorSuit = lookupNeighbor(player.currentCell, bitMask[fillColor]);
    }

    public static final void movePlayerAlongPathTo(byte target) {
        byte cell;
        buildPath(cell = player.currentCell, target);
        // At most 8 steps are followed. Every cell on the path is marked visited, but currentCell
        // is left unchanged.
        for (byte step = 0; step < 8 && bitMask[step] != -1; step++) {
            cell = lookupNeighbor(cell, bitMask[step]);
            PlayerState p = player;
            p.visitedCells = (int) setBit((long) p.visitedCells, (long) cell, true);
        }
        clearPath();
        fireEvent((byte) 10);
    }

    public static final int computeBlockingScore() {
        long g;
        int x;
        int clampedX;
        // This is the marker's screen x in pixels, minus 51, clamped to 0..77.
        return min(clampedX = max(0, ((x = (int) ((g = bestTimeMs) >> 32) - offsetX) >> 12) - 4 - 47), 77);
    }

    public static final int computeScoreDelta(int value) {
        long g;
        int y;
        int c = ((y = (int) (g = bestTimeMs)) >> 12) - 36;
        int scaled = value * 17;
        int b1;
        // This works out to max(c, value * 17) - 195. For example, a y of 100 pixels gives c = 64,
        // and a value of 2 gives scaled = 34, so the result is -131.
        return -(b1 = min(195, 195 - c + scaled)) + scaled;
    }

    public final void handleCheatCode(int code) {
        // Codes have an effect only when autoPlay2 is set. Any code that is handled sets isDirty,
        // which then stays set.
        if (autoPlay2) {
            int handled = 1;
            switch (code) {
                case 276:
                    for (int index = 0; index < 18; index++) {
                        PlayerState player = AppTHQpuqu.player;
                        player.unlockedItems = (int) setBit((long) player.unlockedItems, (long) index, true);
                    }
                    break;
                case 4112:
                    {
                        players[0].applyDamage(players[0].health >> 1, null);
                        setState(0);
                        break;
                    }
                case 4113:
                    {
                        players[1].applyDamage(players[1].health >> 1, null);
                        setState(1);
                        break;
                    }
                case 4114:
                    players[0].health = players[0].maxHealth;
                    break;
                case 4369:
                    if (((aiMode == 2 ? 1 : 0) == 0 ? 1 : 0) != 0) {
                        if (isFeatureA()) {
                            for (int index = 0; index < 4; index++) {
                                players[0].stats[index] = 30;
                            }
                        } else {
                            players[1].health = 0;
                        }
                    } else if ((aiMode == 2 ? 1 : 0) != 0) {
                        forceWin();
                    }
                    registerLabel("Will win after next move", 2000, 8, 68, 68, false);
                    break;
                case 8738:
                    if (isFeatureA()) {
                        for (int index = 0; index < 4; index++) {
                            players[1].stats[index] = 30;
                        }
                    } else {
                        if ((aiMode == 2 ? 1 : 0) != 0) {
                        }
                        players[0].health = 0;
                    }
                    registerLabel("Will lose after next move", 2000, 8, 68, 68, false);
                    break;
                case 14707:
                    {
                        arValue += 200;
                        AppTHQpuqu.player.addExperience(200, false);
                        registerLabel(new StringBuffer().append("XP Now: ").append(AppTHQpuqu.player.experience).toString(), 2000, 8, 68, 68,
                                false);
                        break;
                    }
                case 17476:
                    for (int index = 0; index < 45; index++) {
                        AppTHQpuqu.player.setItemOwned(index, true);
                    }
                    break;
                case 18067:
                    {
                        ammo2 += 500;
                        AppTHQpuqu.player.addCurrency(500, false);
                        break;
                    }
                case 25185:
                    for (int index = 0; index < 4; index++) {
                        players[0].stats[index] += 5;
                    }
                    players[0].updateStats(true);
                    break;
                case 25186:
                    for (int index = 0; index < 4; index++) {
                        players[0].stats[index] = players[0].baseStats[index];
                    }
                    players[0].updateStats(true);
                    break;
                case 25187:
                    if (((aiMode == 2 ? 1 : 0) == 0 ? 1 : 0) != 0) {
                        for (int index = 0; index < 4; index++) {
                            players[1].stats[index] = players[1].baseStats[index];
                        }
                    }
                    players[1].updateStats(true);
                    break;
                case 25208:
                    debugOverride = !debugOverride;
                    break;
                case 26214:
                case 26215:
                    for (int index = 0; index < 26; index++) {
                        PlayerState player = AppTHQpuqu.player;
                        player.knownFlags = setBit(player.knownFlags, index, true);
                        // Only 26214 also sets owned flags. 26215 sets the known flags alone.
                        if (code == 26214) {
                            PlayerState player1 = AppTHQpuqu.player;
                            player1.ownedFlags = setBit(player1.ownedFlags, pickBit(player1.knownFlags, index, 26, 26, true), true);
                        }
                    }
                    break;
                case 30340:
                    cursorByte++;
                    setState(1);
                    break;
                case 30788:
                    pickCell();
                    break;
                case 34953:
                    setSquare(bonus, (byte) 16);
                    setFlags((byte) 31);
                    pickCell();
                    break;
                case 39312:
                case 39313:
                case 39314:
                case 39315:
                case 39316:
                case 39318:
                case 39319:
                    {
                        // The low nibble selects the skill, giving 0 to 4, 6 or 7, because 39317
                        // is not listed.
                        int skill = 0xf & code;
                        players[0].skillLevels[skill]++;
                        players[0].recalculate();
                        registerLabel(new StringBuffer().append(getDefaultLabel()).append("=").append(players[0].skillLevels[skill]).toString(), 2000, 10, 68,
                                50 + 10 * skill, false);
                        break;
                    }
                default:
                    {
                        // Codes from 12544 act on the opponent and codes from 12800 on the player.
                        // The high nibble of the offset gives the tens digit and the low nibble
                        // the units digit. For example, offset 0x23 gives item 23.
                        int forOpponent = 12544 <= code && code <= 12612 ? 1 : 0;
                        int itemCode = 12800 <= code && code <= 12868 || forOpponent != 0 ? 1 : 0;
                        PlayerState player = AppTHQpuqu.player;
                        if (forOpponent != 0) {
                            player = opponent;
                        }
                        if (itemCode != 0) {
                            int offset;
                            int item = ((offset = code - (forOpponent != 0 ? 12544 : 12800)) >> 4) * 10 + (offset & 0xf);
                            PlayerState target = player;
                            if (refresh(player.equippedItems) >= 6) {
                                PlayerState owner = player;
                                int first = pickBit(player.equippedItems, 0, 45, 45, true);
                                PlayerState checked = player;
                                int second = pickBit(player.equippedItems, 0, 45, 45, true);
                                boolean z;
                                if (!isBitSet(checked.equippedItems, second)) {
                                    z = true;
                                } else {
                                    z = false;
                                }
                                owner.equippedItems = setBit(owner.equippedItems, first, z);
                            }
                            // Both the owned flag and the equipped bit of the item are toggled.
                            player.setItemOwned(item, !player.isItemOwned(item));
                            PlayerState owner = player;
                            int itemIndex = item;
                            boolean z;
                            if (!isBitSet(player.equippedItems, item)) {
                                z = true;
                            } else {
                                z = false;
                            }
                            owner.equippedItems = setBit(owner.equippedItems, itemIndex, z);
                            break;
                        }
                        handled = 0;
                        break;
                    }
            }
            isDirty = isDirty || handled != 0;
        }
    }

    public static final void loadImages() {
        if (cachedImages == null) {
            cachedImages = new Image[5];
            cachedGraphics = new Graphics[5];
            int index = 5;
            while (--index >= 0) {
                // 31 has all five low bits set, so every one of the five images is created.
                if (!isBitSet(31L, index)) {
                    continue;
                }
                long w;
                long h;
                // imageSizes packs the width in the high 32 bits and the height in the low 32
                // bits.
                cachedImages[index] = Image.createImage((int) ((w = imageSizes[index]) >> 32), (int) (h = imageSizes[index]));
                cachedGraphics[index] = cachedImages[index].getGraphics();
            }
            setFlags((byte) 31);
        }
    }

    /**
     * Converts a cell to a screen pixel. x is shifted left by offsetX and y shifted down by
     * offsetY, and both are then turned from fixed point into whole pixels.
     */
    public static int getCellPixel(int x, boolean flag) {
        int result;
        if (flag) {
            result = cellX(x) - offsetX;
        } else {
            result = cellY(x) + offsetY;
        }
        return result >> 12;
    }

}
