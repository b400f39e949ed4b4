import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static AppTHQpuqu instance;
    public static int aiDelay;
    public static int selA;
    public static final MenuItem[] menuItems = new MenuItem[15];
    private static boolean[] flags3 = {
            true,
            true,
            true
    };
    public static boolean paused;
    public static boolean[] dirty = new boolean[3];
    private static int modeTwo = 2;
    public static final String[] strings = new String[616];
    public static final int[] stringOffsets = new int[616];
    private static String statusText;
    public static int[] counters;
    public static int total;
    public static int freezeIndex;
    public static int cameraY;
    public static int lives;
    public static int cardCursor;
    public static int pageIndex;
    public static int score;
    public static Image[] images2;
    public static int gameState;
    private static boolean dataReady;
    private static boolean busy2;
    public static StringBuffer textBuffer;
    public static int delay;
    public static byte cursorByte;
    public static boolean canRedo;
    public static byte[] cellFlags;
    public static int cursorX2;
    public static int counterX;
    public static int bonus;
    public static int lastPageIndex;
    public static int pageStep;
    public static int actionPoints;
    public static int lastActionPoints;
    public static byte checksumA;
    public static PlayerState[] players;
    public static byte curDir;
    public static byte aiMode;
    public static boolean hasBonus;
    public static boolean dirty5;
    public static int comboTimer;
    public static int menuPage;
    public static boolean actionActive;
    public static byte[] pairBytes;
    public static int lastAutoTime;
    public static byte autoState;
    public static boolean boardDirty;
    public static boolean flipped;
    public static int comboA;
    public static int comboB;
    public static boolean facingLeft;
    public static boolean blackWon;
    public static byte candidateCount;
    public static int[][] candidateMoves;
    public static int[] cellLimits;
    public static int activeCount;
    public static boolean[] flags2;
    public static byte[] bytes1;
    public static byte entityType;
    public static Clock clock;
    public static boolean isFullscreen;
    public static boolean pausePending;
    public static boolean blackToMove;
    public static boolean isLoaded;
    public static int apValue;
    public static boolean ended;
    public static int energy;
    public static int currentIndex;
    public static long dirtyMask;
    public static byte[] buf;
    public static byte animStep;
    public static int[][] axisRange;
    public static int bossHp2;
    public static byte[] firstRuneData;
    public static PlayerState player;
    public static PlayerState opponent;
    public static byte pileMarker;
    public static boolean moveEnabled;
    public static boolean drawPending;
    public static byte curBank;
    public static boolean isCredits;
    public static int checksumValue;
    public static boolean isSaving;
    public static byte[] programCode;
    public static byte[] attackMap;
    public static byte[] rankCache;
    public static int barOffsetY;
    public static boolean isEnabled;
    public static boolean blinking;
    public static boolean isLocked;
    public static boolean isActive;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static boolean debugOverride;
    public static boolean isDirty;
    public static byte layerMask;
    public static final int baseScale;
    public static Layer cellTable2;
    public static int gravity;
    public static int lastInputTime;
    public static int jumpVelocity;
    public static int fallSpeed;
    public static boolean canUseItems;
    public static int bossHp;
    public static int bossX;
    public static int bossY;
    public static int enemyCount;
    public static int layoutWidth;
    public static int hitCount;
    public static boolean autoPlay;
    public static int idleTicks;
    public static int blinkTimer;
    public static int blinkPeriod;
    public static int blinkPhase;
    public static int comboMax;
    public static boolean animating;
    public static int exitX;
    public static byte lastMoveX;

    public static String buildText() {
        if (aiMode == 2) {
            formatIntText(153);
            // Text for aiMode 2 draws on strings from 362, all other modes on card names from 275.
            replacePlaceholder(textBuffer, 0, getString(362 + rollOffset(player.selection, pageIndex, 26, 26, true)));
        } else {
            formatIntText(151);
            replacePlaceholder(textBuffer, 0, getString(275 + getTileValue(13, opponent.kind, 29)));
        }
        return textBuffer.toString();
    }

    public static final void assignSlot(int amount, PlayerState p, int side) {
        int i;
        int count = randomInt(4);
        int idx = -1;
        // Starting from a random slot, find the first one both attackable and filled.
        for (i = 0; i < 4; ++i) {
            // Slots are tried in rotation from a random start, wrapping with & 3, so any of the
            // four may be hit first; attackMap holds four entries per tile value, hence the shift
            // by 2.
            if (attackMap[(getTileValue(13, players[1].kind, 29) << 2) + count] > 0 && p.slots[count] > 0) {
                idx = count;
                break;
            }

            count = (count + 1) & 3;
        }

        // If no slot is both attackable and filled, idx stays -1 and nothing is deducted or
        // refreshed.
        if (p != null && idx >= 0) {
            p.adjustSlot(idx, -amount);
            setState(side);
        }
    }

    public static boolean canMove() {
        boolean canMove = !isPhaseTwoOrThree() && checksumA == 0 && (!isPlayerActive() || isDemoEnabled() || isPhaseTwo()) && !hasHand();
        return canMove;
    }

    public static void markPaused() {
        if (!hasCards()) {
            pausePending = true;
        }

    }

    public static void resumeGame() {
        clock.reset();
        isFullscreen = true;
        pausePending = false;
    }

    public final void updateMenu() {
        boolean check1 = aiMode != 2 && (!isPhaseThree() || !isLeftSideWinning()) && players[isPlayerTurn() ? 1 : 0].curState != 0;
        // ended latches the end of play: the first pass shows the result label and resets delay,
        // and a later pass, once delay has run out, records the side and queues key 78.
        if (!check1 && !ended) {
            ended = true;
            delay = 0;
            int offset;
            if (isPhaseTwoOrThree()) {
                offset = isPlayerTurn() ? 38 : 42;
            } else {
                offset = isPlayerTurn() ? 36 : 37;
            }

            registerLabel(getString(offset), 4000, 9, 68, 102, false);
        } else if (ended && delay <= 0) {
            if (aiMode != 2) {
                // The side recorded here is 0 when isPlayerTurn is true, otherwise 1.
                checksumA = (byte) (isPlayerTurn() ? 0 : 1);
            }

            setPendingKey(78);
        }

        refreshScreen();
    }

    public final void handleInput() {
        if (gameState != 73) {
            fireEvent((byte) 7);
            cursorX2 = -1;
            int tile;
            if (isPlayerTurn()) {
                if (isPhaseThree()) {
                    tile = getTileValue(13, opponent.kind, 29);
                    player.assignCard(tile, true);
                    // A card bonus is added to level only while fewer than six of its bits are
                    // set.
                    if (countBits(player.level) < 6) {
                        PlayerState p = player;
                        p.level = applyBonusRule(p.level, tile, true);
                    }
                } else if (aiMode == 2) {
                    markPieceAsPlaced();
                } else if (aiMode == 0) {
                    energy = takeNextCell();
                    updatePlayerPosition();
                    player.storeCells(opponent.cellsA, true);
                    player.applyCells(opponent.cellsB, true);
                } else if (aiMode == 1) {
                    player.storeCells(opponent.cellsA, true);
                    player.applyCells(opponent.cellsB, true);
                }
            }
        } else if (isPlayerActive() && animStep > 0) {
            --animStep;
        }

        counterX = -1;
        clock.tick();
        isFullscreen = false;
        finishTurn();
        refreshPlayers(true);
    }

    public final boolean isTurnReady() {
        boolean ready;
        if (!isWon() && isPlayerTurn() && (aiMode == 0 || isPhaseThree())) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public static final int takeNextCell() {
        if (isBonusTwo()) {
            if (opponent.kind == 18) {
                byte kind = player.kind;
                byte rune = firstRuneData[kind];
                player.selection = applyBonusRule(player.selection, rune, true);
                return rune;
            }
        } else if (isBonusOne()) {
            return player.indexOf(players[1].lastIndex);
        }

        // -1 means no cell applies: neither bonus mode is on, or the opponent kind isn't 18.
        return -1;
    }

    public static final boolean checkPause() {
        if (pausePending && !hasCards()) {
            setPendingKey(73);
            return true;
        } else {
            return false;
        }
    }

    public static void swapCells() {
        int from = cursorX2;
        // Only the low five bits of a cell are swapped; the source value is saved first because
        // setSquare overwrites it.
        byte saved = (byte) (cellFlags[from] & 31);
        from = cursorX2;
        int to = counterX;
        setSquare(from, (byte) (cellFlags[to] & 31));
        setSquare(counterX, saved);
        setFlags((byte) 2);
        if (gameState == 68) {
            fireEvent((byte) 17);
        }

    }

    public static void refreshScreen() {
        clock.update();
        int i = 0;
        // && binds before ||, so state 64 counts only when comboTimer is 0, while 63 and 68 always
        // count.
        if (gameState == 63 || gameState == 68 || gameState == 64 && comboTimer == 0) {
            i = 1;
        }

        if (i != 0 || activeCount > 0) {
            setFlags((byte) 2);
        }

        // Every side up to curDir whose state is depleted gets setState.
        for (int j = 0; j < curDir; ++j) {
            if (players[j].isDepleted()) {
                setState(j);
            }
        }

        players[0].tick();
        if (aiMode != 2) {
            players[1].tick();
        }

        animateTiles();
        Particle.updateAll(clock.time);
        checkTimeout();
        updateAnimations();
        if (i != 0) {
            // These states wait for 200 of remaining time before key 78; state 61 waits for only
            // 100.
            if (getRemainingTime() >= 200) {
                setPendingKey(78);
            }
        } else if (gameState == 61 && getRemainingTime() >= 100) {
            setPendingKey(78);
        }

    }

    public static void refreshBoth() {
        refreshSide(true);
        refreshSide(false);
    }

    public static void refreshScore() {
        clock.update();
        Particle.updateAll(clock.time);
        if (getRemainingTime() > 100) {
            setPendingKey(78);
        }

    }

    public static void drawTiles() {
        if (hasBonus) {
            fireEvent((byte) 3);
        }

        entityType = 0;
        fillPending(true);
        fillPending(false);

        int cell;
        int width;
        int height;
        int column;
        for (int i = 0; i < entityType; ++i) {
            // Board cells are indexed row * 8 + column on an 8x8 board; the low three bits give
            // the column and the rest the row.
            cell = bytes1[i];
            column = cell & 7;
            width = cell >> 3;
            // The affected block is 3 cells wide and 3 tall, shrunk to 2 on a side that touches
            // the border; cell 9 (row 1, column 1) gives a 3x3 block starting at cell 0, and cell
            // 0 gives a 2x2 block.
            int heightCells = (column > 0 && column < 7) ? 3 : 2;
            int widthCells = (width > 0 && width < 7) ? 3 : 2;
            int total = widthCells * heightCells;
            // Step back to the block's top-left corner, but never past the board edge.
            if (column > 0) {
                --cell;
            }

            if (width > 0) {
                cell -= 8;
            }

            for (int k = 0; k < total; ++k) {
                drawPieceInfo(cell);
                setSquare(cell, drawPiece(cell, true, true));
                // After the last cell in a block row, jump to the first column of the next row; in
                // a 3-wide block at cell 0 the walk is 0, 1, 2, then 2 + 6 = 8.
                if (k % heightCells == heightCells - 1) {
                    cell += 8 - (heightCells - 1);
                } else {
                    ++cell;
                }
            }

            // The column and its neighbours, clamped to 0..7, are marked so the refill pass below
            // rearranges them.
            flags2[column] = true;
            flags2[max(column - 1, 0)] = true;
            flags2[min(column + 1, 7)] = true;
        }

        flushBitBuffer();

        // Let the cells above each gap fall down and fill the top of the column with new ones.
        for (cell = 0; cell <= 7; ++cell) {
            if (flags2[cell]) {
                height = menuPage > 1 ? 300 : 400;
                // Each marked column is scanned from its bottom cell (row 7, index 56 + column)
                // upwards.
                column = 56 + cell;
                width = 0;

                for (int delta = 7; delta >= 0; --delta) {
                    byte val = (byte) (cellFlags[column] & 31);
                    if (val == 0) {
                        // width counts the empty cells found so far below the current one; each
                        // filled cell drops by that many rows.
                        ++width;
                    } else if (width > 0) {
                        int nextCell = column + (width << 3);
                        setSquare(nextCell, (byte) (cellFlags[column] & 31));
                        initCell(nextCell, width, height);
                        // Every moved or new cell starts 50 later than the one before, so a column
                        // falls in a staggered order.
                        height += 50;
                    }

                    column -= 8;
                }

                // The empty cells left at the top of the column, one per gap counted, get new
                // random types.
                for (int drop = width - 1; drop >= 0; --drop) {
                    int fillCell = cell + (drop << 3);
                    byte gemType = randomCellType();
                    setSquare(fillCell, gemType);
                    initCell(fillCell, width, height);
                    height += 50;
                }
            }
        }

        // All eight column marks are cleared so the next pass starts clean.
        for (cell = 8; cell-- > 0; ) {
            flags2[cell] = false;
        }

    }

    private static final void fillPending(boolean horizontal) {
        if (comboTimer > 0) {
            for (int i = 0; i < 64; ++i) {
                if (isCellFlagSet(i, horizontal)) {
                    int count = countCells(i, horizontal);
                    if (horizontal) {
                        for (int j = 0; j < count; ++j) {
                            // + binds before &, so this is (i + j) & 7 and a horizontal run marks
                            // its columns modulo 8.
                            flags2[i + j & 7] = true;
                        }
                    } else {
                        flags2[i & 7] = true;
                    }

                    // Stops scanning once comboTimer is no longer positive.
                    if (comboTimer <= 0) {
                        return;
                    }
                }
            }

        }
    }

    public static void showTitle() {
        dirtyMask = applyBonusRule(dirtyMask, cursorX2, true);
        dirtyMask = applyBonusRule(dirtyMask, counterX, true);
        cursorX2 = -1;
        if (isPhaseThree()) {
            assignSlot(5, players[checksumA], 0);
        } else {
            players[checksumA].setSlotObject(5, null);
            setState(checksumA);
        }

        // The label sits at the cell in bonus, 17 units per cell: bonus 19 is column 3, row 2,
        // giving (51, 34).
        registerLabel(getString(33), 2000, 8, (bonus & 7) * 17, (bonus >> 3) * 17, true);
    }

    public static void resetLevel() {
        pageStep = 400;
        menuPage = 0;
        cursorX2 = -1;
        counterX = -1;
        actionActive = false;
        if (!boardDirty) {
            ++actionPoints;
            fireEvent((byte) 4);
        } else {
            boardDirty = false;
            blackWon = false;
            facingLeft = false;
            if (actionPoints == 0) {
                ++actionPoints;
            }
        }

        int nextSide;
        if (!(isPlayerActive() && !isDemoEnabled())) {
            if (actionPoints > 0 && !canRedo) {
                // With two sides, (checksumA + 1) & 1 is always the other one.
                nextSide = (checksumA + 1) & 1;
                // While the other side still has a pairBytes count, the turn stays put, the count
                // goes down by one and the remaining number is shown.
                if (pairBytes[nextSide] == 0) {
                    // Side 0 saves bonus when handing over, and the other side restores it, so
                    // side 0 finds its value again.
                    if (checksumA == 0) {
                        lastPageIndex = bonus;
                    } else {
                        bonus = lastPageIndex;
                    }

                    // The active side advances cyclically through curDir sides.
                    checksumA = (byte) (++checksumA % curDir);
                } else {
                    --pairBytes[nextSide];
                    formatIntText(39);
                    replacePlaceholder(textBuffer, 0, pairBytes[nextSide]);
                    registerLabel(textBuffer.toString(), 2000, 8, 68, 68, false);
                }
            } else {
                canRedo = false;
            }

            resetCursorPosition();
        }

        setFlags((byte) 31);
        lastActionPoints = clock.time;
        // The auto timer is back-dated by 500 from the current clock time.
        lastAutoTime = clock.time - 500;
        autoState = 0;
        refreshPlayers(false);
    }

    public static final void refreshPlayers(boolean force) {
        players[0].refresh(force);
        if (aiMode != 2) {
            players[1].refresh(force);
        }

    }

    public static final void upgradeItem() {
        if (isPlaying() && isPlayerTurn()) {
            int pile = getPileState((long) opponent.kind);
            // The pile state goes no higher than 3.
            if (pile < 3) {
                setPileState(opponent.kind, pile + 1);
            }
        }

    }

    public static void decrementLives() {
        if (isPlayerActive()) {
            --animStep;
        }

    }

    public static boolean isPlaying() {
        return aiMode == 0 || aiMode == 3;
    }

    public static boolean hasMoves() {
        if (aiMode == 2) {
            // Returns true when play can't continue, not when a move is available.
            return !(cursorByte < getBufferedValue() && players[0].count > 0);
        } else if (isPhaseThree()) {
            return hasOpenLine(0, true) || hasOpenLine(1, true);
        } else {
            return !(players[0].count > 0 && players[1].count > 0);
        }
    }

    public static boolean isPlayerTurn() {
        if (isPhaseThree()) {
            return hasOpenLine(0, true);
        } else if (aiMode == 2) {
            return cursorByte >= getBufferedValue();
        } else {
            return players[1].count <= 0;
        }
    }

    public static void drawBoard() {
        int i = 0;

        int j;
        for (j = 0; j <= 7; ++j) {
            for (int k = 0; k <= 7; ++k) {
                // Lower rows start sooner: each row above the bottom adds 50, so the top row waits
                // 350 more than the bottom one, plus a column term and up to 99 of random delay.
                int startDelay = (7 - j) * 50 + 200 - sinScaled(k * 180 >> 3, 200) + randomInt(100);
                initCell(i, 8, startDelay);
                ++i;
            }
        }

        candidateCount = 0;
        // j is reused as the y position of the second label, which moves down one line height when
        // a first label is shown above it.
        j = 68;
        if (gameState == 59) {
            if (!isPhaseThree()) {
                boolean bothSides = aiMode != 2;

                for (int k = 0; k < 4; ++k) {
                    players[0].slots[k] = 0;
                    if (bothSides) {
                        players[1].slots[k] = 0;
                    }
                }

                refreshPlayers(true);
            }

            dirty5 = true;
            if (!isPhaseTwoOrThree()) {
                registerLabel(getString(31), 2000, 9, 68, 68, false);
                j = 68 + getLineHeight(9);
            }

            registerLabel(getString(32), 2000, 8, 68, j, false);
        } else {
            registerLabel(getString(43), 2000, 9, 68, 68, false);
            j = 68 + getLineHeight(9);
            registerLabel(getString(44), 2000, 8, 68, j, false);
        }

    }

    public static void showSavedScore() {
        dirty5 = false;
        actionActive = false;
        menuPage = 0;
        autoState = 0;
        int side = getOpponentSide();
        // getOpponentSide may return a negative value, and that must not index pairBytes.
        if (side >= 0 && pairBytes[side] > 0) {
            formatIntText(39);
            replacePlaceholder(textBuffer, 0, pairBytes[side]);
            registerLabel(textBuffer.toString(), 2000, 8, 68, 68, false);
        }

        refreshPlayers(false);
    }

    public static void pickCell() {
        candidateCount = 0;
        buildScanOrder(true);
        buildScanOrder(false);
        if (candidateCount > 0) {
            sortCandidates(0, candidateCount - 1);
        }

        if (checksumA == 1) {
            // Side 1 takes the top-ranked candidate, except for a 10% chance of a random one when
            // there are two or more.
            if (candidateCount <= 1 || randomInt(100) >= 10) {
                currentIndex = 0;
            } else {
                currentIndex = randomInt(candidateCount);
            }
        }

    }

    public final void handleSwipe() {
        clock.update();
        Particle.updateAll(clock.time);
        if (playFirstCard()) {
            return;
        }

        if (aiMode == 2) {
            return;
        }

        if (checksumA != 0) {
            scanLines(true);
            return;
        }

        // Cursor input repeats only once more than 200 has passed since the last accepted move.
        if (getFrameTime() - lastInputTime > 200) {
            int keys = computeFlags(false, true, true, true, true);
            // Key bit 4 moves the card cursor forward and bit 1 moves it back; pressing both
            // cancels out.
            int step = ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
            if (step != 0) {
                int previous = cardCursor;
                // The cursor is kept within 0..getCurrentLevel() - 1.
                cardCursor = clamp(cardCursor + step, 0, getCurrentLevel() - 1);
                if (previous != cardCursor) {
                    beginTurn(true);
                }

                return;
            }

            int sideStep = ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
            // Switching sides is allowed only towards the other side and only when that side holds
            // at least one card bit.
            if ((!blackToMove && sideStep > 0 || blackToMove && sideStep < 0)
                    && (blackToMove && countBits(players[0].level) > 0 || !blackToMove && countBits(players[1].level) > 0)) {
                toggleSide();
            }
        }

    }

    public static final void beginTurn(boolean restartTimer) {
        if (restartTimer) {
            lastInputTime = getFrameTime();
        }

        startMode(4, 0);
        resetClock();
        refreshScreens();
        animating = true;
    }

    public static final void toggleSide() {
        blackToMove = !blackToMove;
        apValue = getFrameTime();
        // The cursor is clamped to the new side's card count; handleSwipe only switches to a side
        // with at least one bit set, so the result is at least 0 there.
        cardCursor = min(cardCursor, countBits(players[blackToMove ? 1 : 0].level) - 1);
        startMode(4, 0);
        resetClock();
        animating = true;
    }

    public static void startRound() {
        if (!hasCards()) {
            cardCursor = 0;
            isLoaded = true;
            // Side 1 starts selected when it is active, or when side 0 has no cards.
            blackToMove = checksumA == 1 || countBits(players[0].level) == 0;
            if (blackToMove) {
                cardCursor = 0;
            }

            if (!isCellFlagSetByte((byte) 20)) {
                apValue = getFrameTime();
            }
        }

        startMode(4, 0);
        fireEvent((byte) 5);
        animating = true;
    }

    public static boolean isMenuMode() {
        return checksumA == 0;
    }

    public static void restartLevel() {
        if (!hasCards()) {
            apValue = getFrameTime();
        }

        fireEvent((byte) 6);
        refreshScreens();
    }

    public static void selectCurrent() {
        PlayerState current = players[checksumA];
        selectLevel(rollOffset(current.level, cardCursor, 45, 45, true));
        restartLevel();
    }

    public static final void selectLevel(int cardIndex) {
        if (cardIndex >= 0) {
            actionActive = false;
            blackWon = false;
            facingLeft = false;
            PlayerState opponentUnit = getOpponentUnit();
            boolean blocked = false;
            int i;
            if (cardIndex >= 0) {
                loadRankCache(cardIndex);

                for (i = 0; i < 4; ++i) {
                    // Each card slot the opponent's rank also holds gets a 10% chance to block the
                    // card; the first successful roll ends the check.
                    if (rankCache[i] > 0 && PlayerState.lookupSlot((short) opponentUnit.rank, i) > 0 && randomInt(100) < 10) {
                        blocked = true;
                        break;
                    }
                }
            }

            if (!blocked) {
                boardDirty = true;
                flipped = checksumA == 0;
                comboA = 0;
                comboB = 0;
                registerLabel(getString(275 + cardIndex), 3000, 9, 68, 68, false);
                // Each card owns six programCode bytes with opcodes at offsets 0 and 3; card 2
                // runs offsets 12 and 15, and the first run's flag is set when byte 15 equals 20.
                runOpcode(cardIndex * 6, programCode[cardIndex * 6 + 3] == 20);
                runOpcode(cardIndex * 6 + 3, false);
                fillPile((byte) 0);
                Particle.spawnForType(cardIndex);
            } else {
                registerLabel(getString(30), 3000, 8, 68, 68, false);
            }

            // The card's cost is deducted whether or not it was blocked.
            applyLevel(cardIndex);
        }

    }

    private static final void applyLevel(int cardIndex) {
        loadRankCache(cardIndex);
        PlayerState current = players[checksumA];

        int i;
        for (i = 0; i < 4; ++i) {
            // Each of the four slots on the active side loses that card's rankCache amount.
            current.adjustSlot(i, -rankCache[i]);
        }

        setState(checksumA);
    }

}
