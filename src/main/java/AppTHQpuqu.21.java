import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {

    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int selectedIndex;
    public static final MenuItem[] menuItems = new MenuItem[15];
    public static final String[] strings = new String[616];
    public static int[] counters;
    public static final byte[] resourceData;
    public static byte[][] frameInfo;
    public static byte[][] tileData;
    public static int cameraY;
    public static byte[][] fontData;
    public static int score2;
    public static int score;
    public static int[] itemIds;
    public static int bitPosition;
    public static boolean fullScreen;
    public static StringBuffer textBuffer;
    public static StringBuffer labelBuffer;
    public static boolean busy3;
    public static int timer;
    public static byte[] difficultyData;
    public static byte cursorByte;
    public static byte[] cellFlags;
    public static int cursorX2;
    public static int counterX;
    public static long cursorKey;
    public static int attunementCount;
    public static byte checksumA;
    public static PlayerState[] players;
    public static byte aiMode;
    public static boolean hasBonus;
    public static int comboTimer;
    public static int[][] candidateMoves;
    public static int comboC;
    public static int[] cellTimers;
    public static int[] cellLimits;
    public static Clock clock;
    public static boolean blackToMove;
    public static long dirtyMask;
    public static byte[] frameBytes;
    public static byte[] firstRuneData;
    public static PlayerState player;
    public static PlayerState opponent;
    public static boolean drawPending;
    public static boolean isCredits;
    public static byte[] programCode;
    public static byte[] attackMap;
    public static boolean isDirty;
    public static boolean awaitingInput;
    public static boolean canUseItems;
    public static boolean autoPlay;
    public static int exitX;
    public static int activeFlags;
    public static boolean hasExtendedBlock;
    public static byte lastMoveX;
    public static byte lastCaptured;
    private static boolean hasVibration;
    public static boolean hasSkin;

    public static final void drawCursor(int kind, int x, int y, boolean highlighted, boolean active, int offset) {
        Graphics g = graphics;
        offset += 3;
        // Inactive cursors use frames from 8, highlighted ones from 0, others from 4; the
        // direction adds 0 to 3.
        int frame = !active ? 8 : highlighted ? 0 : 4;
        switch (kind) {
            case 1:
            case 4:
                boolean topOrBottom = (kind == 1);
                // Kind 1 sits above the cell and kind 4 below it, pushed further out by offset; 17
                // is the cell pitch.
                y += topOrBottom ? -8 - offset + 0 : 17 + offset + 0;
                x += 3;
                pushTranslate(x, y, 4 + 6, 2 + 6, x, y);
                drawFrameAt(g, 31, 0, 0, frame + (topOrBottom ? 0 : 2));
                popTranslate();
                break;

            case 2:
            case 8:
                boolean isLeft = kind == 2;
                // Kind 2 sits to the right of the cell and kind 8 to its left.
                x += isLeft ? 17 + offset + 0 : -10 - offset + 0;
                y += 3;
                pushTranslate(x, y, 2 + 6,  4 + 6, x, y);
                drawFrameAt(g, 31, 0, 0, frame + (isLeft ? 3 : 1));
                popTranslate();
                break;
        }
    }

    public static final void drawSpellGrid(boolean dirty, boolean source) {
        // In these states icons are drawn 136 px lower, one full grid height of 8 cells at 17 px,
        // which is below the 136 px clip.
        int spellOffset = ((bitPosition == 59) || bitPosition == 67) ? 136 : 0;
        Graphics g = graphics;
        pushTranslate(20, 58, 136, 136, 20, 58);
        int rowY = 0;
        int index = 0;
        boolean fullDraw = bitPosition == 63 || bitPosition == 68 || (bitPosition == 64 && comboTimer == 0);
        // An 8 by 8 board of 16 px cells on a 17 px pitch; index is row * 8 + col.
        for (int row = 0; row <= 7; row++) {
            int colX = 0;
            for (int col = 0; col <= 7; col++) {
                boolean picked = true;
                int offX = 0;
                int offY = 0;

                if (fullDraw && (index == cursorX2 || index == counterX)) {
                    // The two swapped cells slide towards each other while the swap runs
                    if (dirty) {
                        // Swap progress in pixels, e.g. 100 units remaining gives (100 * 17) / 200
                        // = 8; the clamp keeps the slide within one 17 px cell when the remaining
                        // time is above 200 or below 0.
                        int pickRange = clamp(((200 - getRemainingTime()) * 17) / 200, 0, 17);
                        // True when the two cells lie in different rows; they then slide
                        // vertically, otherwise horizontally.
                        boolean sameRow = (cursorX2 >> 3) != (counterX >> 3);
                        if (sameRow) {
                            offY = (index == cursorX2) ? pickRange : -pickRange;
                            if (cursorX2 > counterX) {
                                offY *= -1;
                            }
                        } else {
                            offX = (index == cursorX2) ? pickRange : -pickRange;
                            if (cursorX2 > counterX) {
                                offX *= -1;
                            }
                        }
                    }
                    picked = false;
                } else if (cellTimers[index] < 0) {
                    if (dirty) {
                        // A negative timer lifts the cell, e.g. -4096 gives -17, one cell up; the
                        // arithmetic shift rounds toward minus infinity.
                        offY = (cellTimers[index] * 17) >> 12;
                    }
                    picked = false;
                }

                boolean highlight = false;
                boolean draw = false;

                if (!picked && dirty) {
                    highlight = true;
                    draw = true;
                } else if (picked && source) {

                    boolean bit = isBitSet(dirtyMask, index);
                    draw = awaitingInput || bit;
                    highlight = bit;
                    // Each dirty bit is cleared as it is read, so a cell is redrawn once per
                    // source pass unless it is marked again.
                    dirtyMask = setBit(dirtyMask, index, false);
                }

                if (highlight) {
                    fillRectangle(g, colX, rowY, 16, 16, 2037528);
                }

                if (draw) {
                    int p = cellFlags[index];
                    // Only the low five bits hold the spell type; type 0 draws nothing.
                    p &= 31;
                    drawSpellIcon((byte) p, colX + offX, rowY + offY + spellOffset);
                }
                colX += 17;
                index++;
            }
            rowY += 17;
        }
        popTranslate();
    }

    public static final void drawSpellSlot() {
        int time = clock.time - comboC;
        int current;
        // The hint appears at once for an active player without demo, otherwise only once 15000
        // clock units have passed since comboC.
        if (isAwaitingInput() && time >= ((isPlayerActive() && !isDemoEnabled()) ? 0 : 15000) && (current = getCurrentPlayer()) >= 0) {
            int type = candidateMoves[current][2];
            int spell = candidateMoves[current][0];
            drawPackedRect(5629748651229320L, 0, 0);
            int angle = (clock.time >> 2) % 360;
            // Angles past 90 are held at 0, so the bounce runs only in the first quarter of each
            // cycle of 1440 clock units.
            if (angle > 90) {
                angle = 0;
            }
            
            int offset = -8 + sinScaled(angle, 3);
            int x = (spell & 7) * 17;
            int y = (spell >> 3) * 17;
            drawCursor(type, x, y, true, true, offset);
            popTranslate();
        }
    }

    public static final void drawSpellIcon(byte type, int x, int y) {
        if (type == 0) {
            return;
        }
        Graphics g = graphics;
        drawFrameAt(g, 18, x, y, type - 1);
        if (9 <= type && type <= 15) {
            // Types 9 to 15 carry the number 2 to 8 drawn over the icon.
            String s = formatIntText(56).append(2 + type - 9).toString();
            drawString(8, s, 8 + x + 1, y + 8, 3);
        }
    }

    public static final void drawSpellPanel() {
        drawDivider(88, 53, 87);
        pushTranslate(88, 0, 87, 54, 88, 0);
        int numCards = getBufferedValue();
        byte cursorIndex = cursorByte;
        graphics.setColor(3426582);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        drawPanelFrame((byte) 2, true, -1);
        drawPackedRect(1407383478534156L, 87, 0);
        int offset = 8;
        if (Settings.wide) {
            offset = 10;
        }
        drawText(offset, getString(46), 16 | (Settings.wide ? 1 : 4));
        popTranslate();
        // Centres the card rows. Rows is numCards / 8 rounded up, and the shift halves rows * 10,
        // e.g. 12 cards give 2 rows and a y of 11 - 10 = 1.
        drawPackedRect(26177245853777942L, 0, 11 - (((numCards >> 3) + ((numCards & 7) == 0 ? 0 : 1)) * 10 >> 1));
        Graphics g = graphics;

        for (int i = 0; i < numCards; i++) {
            int p = i * 10;
            // Cards sit 10 px apart, 8 to an 80 px row and 11 px per row; those before cursorByte
            // use frame 0.
            drawFrameAt(g, 58, p % screenWidth, (p / 80) * 11, i < cursorIndex ? 0 : 1);
        }
        // Each drawPackedRect opens a nested region that one popTranslate closes; these close the
        // card region and then the panel region opened first.
        popTranslate();
        popTranslate();
    }

    public static final void drawFooterBar(boolean active, boolean highlighted) {
        int gradStart;
        int gradEnd;
        if (active) {
            gradStart = (highlighted) ? 2241280 : 1118481;
            gradEnd = (highlighted) ? 11197696 : 3355443;
        } else {
            gradStart = (highlighted) ? 7803136 : 1118481;
            gradEnd = (highlighted) ? 16742144 : 3355443;
        }

        // The gradient runs from a sixteenth of the height down to the last quarter, which is
        // filled solid.
        int gradY = screenHeight >> 4;
        int h = screenHeight >> 2;
        drawGradient(gradStart, gradEnd, gradY, screenHeight - h);

        fillRect(graphics, 0, screenHeight - h, screenWidth, h);
    }
    
    public static final void showStatusPage() {
        drawClassDetail(0, 0, -1, (checksumA == 0));
    }

    public static final void drawDefaultPage() {
        boolean special = (aiMode == 2);
        if (!special) {
            drawSecondPage();
        } else {
            drawSpellPanel();
        }
    }

    public static final void drawSecondPage() {
        drawClassDetail(1, 87, -1, (checksumA == 1));
    }

    public static final void drawClassDetail(int playerIndex, int x, int y, boolean highlighted) {
        final PlayerState ps = players[playerIndex];
        Graphics g = graphics;

        boolean active = awaitingInput;
        if (active) {
            int divY = y + 55 -1 + 0;
            drawDivider(x + 1, divY, 87);
        }

        int innerX = x + 1;
        int innerY = y + 1;

        pushTranslate(innerX, innerY, 87, 54, innerX, innerY);
        if (active) {
            if (!highlighted) {
                int color = (checksumA == 0) ? 3426582 : 6694144;
                graphics.setColor(color);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
            }
            drawPanelFrame((byte) 2, true, -1);
            if (highlighted) {
                drawBorder(0, 0, screenWidth, screenHeight, (playerIndex == 0) ? (byte) 0 : (byte) 1);
            }
            drawPackedRect(1407383478534156L, x, y);

            int offset = 8;
            if (Settings.wide) {
                offset = 10;
            }
            drawText(offset, getPlayerName(ps), 16 | (Settings.wide ? 1 : 4));
            popTranslate();
            drawPackedRect(1688909991837732L, x, y);

            drawFooterBar(playerIndex == 0, highlighted);
            if (playerIndex == 0) {
                // Player 0's frame follows its level and side; player 1's follows its rune level,
                // starting at frame 80 for rune level 4.
                drawFrame(g, 72 + getCursorOffset(), 0, 0);
            } else {
                drawFrame(g, 80 + (getRuneLevel(ps.level) - 4), 0, 0);
            }
            popTranslate();
        }
        drawHeaderBar();

        drawRuneBar(ps);
        popTranslate();
        for (int d = 0; d < 4; d++) {
            if (isPhaseThree()) {
                // In phase three a slot is hidden when its attackMap entry is not positive;
                // attackMap is table 1, so it must be loaded by then.
                if (attackMap[(getTileValue(13, players[1].level, 29) << 2) + d] <= 0) {
                    continue;
                }
            }
            // Phase three shows every slot with a fixed cost of 30.
            int cost = isPhaseThree() ? 30 : ps.slotCosts[d];
            // In aiMode 2 the shown power equals the cost, so every bar is full while maxLevel
            // stays false.
            int power = (aiMode == 2) ? cost : ps.slotValues[d];

            drawPackedRect(10696147902267420L, x + 0, y + 0);
            drawPackedRect(10696147900039196L, d * 12, 0);
            drawPackedRect(10977704480931849L, 0, 0);
            graphics.setColor(1578791);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            drawText(10, formatStringText(null).append(power).toString(), 3);
            popTranslate();

            drawPackedRect(10977691596029957L, 0, 0);

            boolean someLinked = PlayerState.findRange((short) ps.slotLinks, d) > 0;
            if (someLinked) {
                drawFrameAt(g, 28, 0, -2, d);
                drawFrameAt(g, 28, (screenWidth - 3), -2, d + 4);
            }

            boolean maxLevel = ((aiMode != 2) && (power >= cost));
            int frameNumber = maxLevel ? 27 : 26;
            drawFrameAt(g, frameNumber, screenWidth >> 1, 0, d);
            popTranslate();

            drawPackedRect(11540572829712399L, 0, 0);
            drawLevelBar(d, power, cost);
            popTranslate();
            // The pops unwind the slot, column and outer regions in reverse order of opening.
            popTranslate();
            popTranslate();
        }
    }

    public static final int getCursorOffset() {
        // Players not on the left side use the next four frames.
        return player.level + (player.leftSide ? 0 : 4);
    }

    private static final void drawHeaderBar() {
        Graphics g = graphics;
        pushTranslate(39, 14, 35 + 8, 6 + 1, 39, 14);

        int offset = 2;
        pushTranslate(offset, 0, screenWidth - offset * 2, screenHeight, offset, 0);
        fillPattern(22, 0, 0);
        popTranslate();

        int index = 0;
        drawFrameAt(g, 21, 0, 0, index);
        drawFrameAt(g, 21, (screenWidth - 2), 0, index + 1);
        popTranslate();
    }

    private static final void drawRuneBar(PlayerState ps) {
        Graphics g = graphics;
        int progress;
        if ((progress = max(ps.progress, 0)) > 0) {
            pushTranslate(39, 14, 35 + 8, 6 + 1, 39, 14);
            if (progress > 0) {
                drawFrameAt(g, 21, 0, 0, 2);
            }

            int x = 2;
            // Fill width is proportional to progress, e.g. 3 of 6 with 39 px inside the 2 px
            // margins gives 19 px; maxProgress must be positive whenever progress is.
            pushTranslate(x, 0, progress * (screenWidth - (x * 2)) / ps.maxProgress, screenHeight, x, 0);

            fillPattern(22, 1, 0);
            popTranslate();
            if (progress == ps.maxProgress) {
                drawFrameAt(g, 21, (screenWidth - 2), 0, 3);
            }
            popTranslate();
        }

        pushTranslate(44, 12, 30 + 4 + 1, 6 + 3, 44, 12);
        intToBuffer(progress).append(getString(55)).append(ps.maxProgress);
        drawText(10, textBuffer.toString(), 3);
        popTranslate();
    }

    public static final void drawLevelBar(int index, int value, int max) {
        Graphics g = graphics;
        pushTranslate(0, 2, screenWidth, screenHeight - 4, 0, 2);
        fillPattern(25, index, 0);
        popTranslate();

        // The top cap changes only when the bar is full, the bottom cap whenever it is not empty.
        drawFrameAt(g, (value == max) ? 24 : 23, 0, 0, index << 1);

        // max must not be zero. The fill grows from the bottom, e.g. a 36 px track with value 3 of
        // 6 gives 18 px.
        int height = (screenHeight - 4) * value / max;
        pushTranslate(0, 2 + (screenHeight - 4) - height, screenWidth, height, 0, 2 + (screenHeight - 4) - height);
        fillPattern(25, index + 4, 0);
        popTranslate();

        int frameNumber = (value > 0) ? 24 : 23;
        drawFrameAt(g, frameNumber, 0, screenHeight - getFrameHeight(frameNumber), (index << 1) + 1);
    }

    public static final void drawBottomButtons(boolean active) {
        if (!inCredits() && ((!isPlayerActive() || isDemoEnabled()) || isPhaseTwo())) {
            // The side to move is passed inverted to the first list and as is to the second.
            drawList(active, true, !blackToMove);
            drawList(active, false, blackToMove);
        }
    }

    public static final void drawDivider(int x, int y, int w) {
        pushTranslate(x, y, w, 4, x, y);
        graphics.setColor((checksumA == 0) ? 2306319 : 3939604);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        popTranslate();
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 1:
                saveRecord("puqugd");
                break;

            case 2:
                loadRecord("puqugd");
                break;

            case 4:
                saveRecord("puqugf");
                break;

            case 8:
                loadRecord("puqugf");
                break;

            case 16:
                // Resets the state in this order, then overwrites record "puqugf", the one
                // commands 4 and 8 use.
                isDirty = false;
                clearCompressed();
                newPlayerState();
                resetGame();
                saveRecord("puqugf");
                break;

            case 32:
                loadLanguage(score);
                break;

            case 16777216:
            case 33554432:
                break;

            default:
                // Commands 64..4096 select one of the on-demand data tables by their bit
                if (64 <= command && command <= 4096) {
                    int i = 0;
                    // Counts the shifts from 64 to the command, e.g. 64 gives 0, 512 gives 3 and
                    // 4096 gives 6. A value in range that is not a power of two ends with i at 7,
                    // which loadResource ignores.
                    for (int b = 64; i < 7 && b != command; i++) {
                        b <<= 1;
                    }
                    loadResource(0 + i);
                }
                break;
        }
    }

    private static final boolean hasFlagBit(int key, int i) {
        if ((key & getTileValue(16, i, 0)) != 0) {
            return true;
        }
        return false;
    }

    public static final int applyFlags(int key, int flags) {
        // lastCaptured is rebuilt from zero on every call; the flag for table i is 64 << i, the
        // same encoding handleCommand uses for commands 64 to 4096.
        for (int i = lastCaptured = 0; i <= 6; i++) {
            if (hasFlagBit(key, i)) {
                flags |= (1 << i + 6);
                lastCaptured = (byte) (int) withBit((long) lastCaptured, (long) i, true);
            }
        }

        return flags;
    }

    public static final void releaseUnusedData(int key) {
        for (int i = 0; i <= 6; i++) {
            if (!hasFlagBit(key, i)) {
                releaseResource(i);
            }
        }
    }

    public static final void releaseResource(int i) {
        // A table is freed only when it is loaded (its bit in lastMoveX) and the current key does
        // not need it (its bit in lastCaptured, set by applyFlags). Tables 4 and 6 hold no array,
        // so their loaded bit is never cleared here.
        if (!hasBit((long) lastMoveX, (long) i) || hasBit((long) lastCaptured, (long) i)) {
            return;
        }
        boolean freed = false;
        switch (i) {
            case 0:
                programCode = null;
                freed = true;
                break;
            case 1:
                attackMap = null;
                freed = true;
                break;
            case 2:
                frameBytes = null;
                freed = true;
                break;
            case 3:
                difficultyData = null;
                freed = true;
                break;
            case 5:
                firstRuneData = null;
                freed = true;
                break;
        }
        if (freed) {
            lastMoveX = (byte) (int) withBit((long) lastMoveX, (long) i, false);
        }
    }

    // Loads data table i on demand; bit i of lastMoveX marks it as loaded
    public static final void loadResource(int i) {
        if (hasBit((long) lastMoveX, (long) i)) {
            return;
        }
        // Collect before allocating so the new table has the most room; readResource returns the
        // length of the data left in resourceData, and only that many bytes are copied.
        System.gc();
        int j = 0;
        boolean loaded = false;
        byte[] bytes;
        switch (i) {
            default:
                break;
            case 1:
                bytes = (attackMap = new byte[j = readResource("/spellmanarequirements")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 0:
                bytes = (programCode = new byte[j = readResource("/spelleffects")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 3:
                bytes = (difficultyData = new byte[j = readResource("/attunementdifficulties")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 2:
                bytes = (frameBytes = new byte[j = readResource("/spellclassesandlevels")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 6:
                loaded = true;
                break;
            // Tables 4 and 6 have no data and are only marked as loaded.
            case 4:
                loaded = true;
                break;
            case 5:
                bytes = (firstRuneData = new byte[j = readResource("/firstrunes")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
        }
        if (loaded) {
            lastMoveX = (byte) (int) withBit((long) lastMoveX, (long) i, true);
            System.gc();
        }
    }

    public static boolean consumeFlag(int flag) {
        boolean b;
        if (b = (exitX & flag) != 0) {
            exitX &= ~flag;
            // counters[1] counts each flag that was actually cleared.
            counters[1]++;
        }
        return b;
    }

    public final void requestRefresh() {
        activeFlags = 2;
        startTransition(1, 0, false);
    }

    public final void requestFullRefresh() {
        startTransition(6, 0, true);
    }

    public final void requestResume() {
        hasExtendedBlock = true;
        requestLoad(4, true);
    }

    public final void requestLoad(int levelMask, boolean resume) {
        // Bit 2 is always requested; busy3 picks flags 5 instead of 4.
        levelMask |= 2;
        startTransition(levelMask, busy3 ? 5 : 4, resume);
    }

    /**
     * hasSkin is true for the whole call and is cleared only when refresh(key) succeeds, so the
     * result is true exactly when the transition did not complete.
     */
    public static final boolean startTransition(int key, int flags, boolean immediate) {
        hasSkin = true;
        queueEnd();
        // Bit 0 is always requested, whatever the caller passed.
        key |= 1;
        if (flags != 0) {
            activeFlags |= flags;
        }

        activeFlags = applyFlags(key, activeFlags);

        // hasVibration is set only by a previous successful transition, so unused tables and
        // images are released only after one has completed.
        if (hasVibration) {
            releaseUnusedData(activeFlags);
        }
        // Key bit 0x10 keeps the images loaded.
        if (hasVibration && (key & 0x10) == 0) {
            releaseImages();
        }
        if ((key & 8) != 0) {
            key = applyTierBonus(key);
        }
        if (refresh(key)) {
            if (immediate) {
                System.gc();
            }
            activeFlags = 0;
            hasExtendedBlock = false;
            setPendingKey(78);
            hasVibration = true;
            hasSkin = false;
        } else {
            hasVibration = false;
        }
        return hasSkin;
    }

    public static final int computeMask(int key, boolean bonus) {
        return addRuneMask(addLevelMask(key));
    }

    public static final int addRuneMasks(int levelMask) {
        int level = 4;
        do {
            if (level > 16) {
                return levelMask | 1 << 26;
            }

            // Bit n of runeBits stands for level n + 4, so levels 4 to 16 are checked; bit 26 is
            // always added on exit.
            if (hasBit((long) player.runeBits, (long) (level - 4))) {
                levelMask |= getRuneMask(level);
            }
            level++;
        } while (true);
    }

    public static final int addLevelMask(int levelMask) {
        return levelMask | getLevelMask();
    }

    public static final int addRuneMask(int levelMask) {
        return levelMask | getRuneMask(opponent.level);
    }

    public static final int getLevelMask() {
        if (player != null) {
            // One bit per level from bit 7 up; with no player no bits are added.
            return 128 << player.level;
        }
        return 0;
    }

    public static final int getRuneMask(int level) {
        // The subtraction happens before the shift: rune level 4 gives 2048 (bit 11), 16 gives bit
        // 23.
        return 2048 << getRuneLevel(level) - 4;
    }

    public static final int getRuneLevel(int level) {
        // Levels up to 17 are their own rune level; 18 and 21 map to 4, 19 to 12, 20 to 6, and any
        // other level to -1.
        if (level <= 17) {
            return level;
        }
        switch (level) {
            default:
                break;

            case 20:
                return 6;
            case 19:
                return 12;
            case 18:
            case 21:
                return 4;
        }
        return -1;
    }

}
