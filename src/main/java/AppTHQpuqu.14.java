import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static int frameDelay = 60;
    public static Display display;
    public static AppTHQpuqu instance;
    public static int mainState;
    public static int subState;
    public static int stateTimer;
    public static final int[] keyStates = new int[16];
    public static int frameCount;
    public static final GameObject[] objects = new GameObject[15];
    private static boolean[] optionFlags = {true, true, true};
    private static int[] optionLevels = {3, 3, 3};
    public static boolean[] slotUsed = new boolean[3];
    public static final String[] texts = new String[616];
    public static int[] palette;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static boolean needsRepaint;
    public static int[][] layout;
    private static int pendingAction;
    public static int scrollOffset;
    public static int cameraX3;
    public static int hp;
    public static int listStart;
    public static int listEnd;
    public static int ammo;
    public static int pageIndex;
    public static Image[] images;
    public static volatile int pendingKey;
    public static StringBuffer textBuffer;
    public static boolean compressedState;
    public static int scrollStep;
    public static boolean canUndo2;
    public static int timerValue;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int viewX;
    public static int viewY;
    public static int viewSpeed;
    public static byte inputMode;
    public static int boxLeft;
    public static int boxTop;
    public static int boxRight;
    public static int boxBottom;
    public static Controller controller;
    public static int animFrame;
    public static int animTimer;
    public static long lastTick;
    public static byte[] saveData;
    public static byte p1Score;
    public static byte cardCount;
    public static byte endFlag;
    public static byte[] you;
    public static byte[] strings;
    public static byte[] bit;
    public static byte[] money;
    public static byte[] normal;
    public static byte[][] value;
    public static byte[] iIsRed;
    public static int[] cardExtras;
    public static int[][] cardRewards;
    public static int show;
    public static byte nextCardType;
    public static boolean cardPending;
    public static int rewardExperience;
    public static int rewardGold;
    public static PlayerState player;
    public static PlayerState backupState;
    public static PlayerState player2;
    public static long startNanos;
    public static long hintId;
    public static byte checkFlag3;
    public static byte[][] cachedMoves;
    public static boolean canMove;
    public static boolean drawPending;
    public static byte curBank;
    public static byte[] savedStats;
    public static int cashTotal;
    public static boolean canMoveFlag;
    public static boolean busy;
    public static long pauseTime;
    private static boolean pausedFlag;
    public static long startTime;
    public static long elapsedTime;
    private static Image[] icons;
    public static int shownStat;
    public static boolean scrollDiff;
    public static boolean tutorialShown;
    public static int gameSprite;
    private static boolean menuOpen;
    public static boolean eventPending;
    private static boolean resumeFlag;

    public static final boolean isFaceDownAt(boolean flag, byte location) {
        byte index;
        if ((index = findCellIndex(location)) >= 0) {
            // Index is never negative here, so flag true asks for a non-negative type and flag
            // false for a negative one. With no card at the location both answers are false.
            return flag ? index < 0 || you[index] >= 0 : index >= 0 && you[index] < 0;
        }
        return false;
    }

    /**
     * Removal moves the last card into the freed slot, so hand order is not kept. An index past
     * the last card is ignored.
     */
    public static final void removeCard(int index) {
        if (index > cardCount - 1) {
            return;
        }
        if (cardCount > 1) {
            copyCard(index, cardCount - 1);
        }
        cardCount--;
    }

    private static final void copyCard(int target, int source) {
        // This is tested before the source/target comparison, so removing the last card of a
        // larger hand still clears endFlag.
        if (endFlag == target) {
            endFlag = -1;
        }
        // Every per-card array is copied here. A new per-card field has to be added too, or
        // removals leave stale values behind.
        if (source != target) {
            you[target] = you[source];
            strings[target] = strings[source];
            bit[target] = bit[source];
            money[target] = money[source];
            normal[target] = normal[source];
            for (int i = 0; i < 4; ++i) {
                value[target][i] = value[source][i];
            }
            cardRewards[target][0] = cardRewards[source][0];
            cardRewards[target][1] = cardRewards[source][1];
            iIsRed[target] = iIsRed[source];
            cardExtras[target] = cardExtras[source];
        }
    }

    public static boolean isAtHome() {
        return isHomeLocation(player.location);
    }

    public static boolean isCardListFull() {
        return cardCount >= 3;
    }

    public static boolean isAtQuestLocation() {
        return isQuestLocation(player.location);
    }

    public static boolean canAcceptCard() {
        // Refuses only when a story card applies and at least 4 visited bits are set.
        if (!noStoryCard() && countFrom(player.visitedMask) >= 4) {
            return false;
        }
        return true;
    }

    public static final boolean noStoryCard() {
        // A story card applies only while one is pending and the player's level does not exceed
        // its table limit.
        if (nextCardType >= 0 && player.level <= getTileValue(11, nextCardType, 12)) {
            return false;
        }
        return true;
    }

    public static void showStoryCardInfo() {
        showCardInfo(nextCardType);
    }

    public static void hideCardInfo() {
        showCardInfo((byte) -1);
    }

    public static void finishCardStep() {
        if (cardPending) {
            advanceActiveStage(false);
            // Once the stage has advanced, being away from the new target drops the active card.
            if (player.location != activeTarget()) {
                endFlag = -1;
            }
        }
        cardPending = false;
        refreshMarkers();
    }

    public static boolean isActiveStoryCard() {
        return endFlag >= 0 && you[endFlag] == 0;
    }

    public static void confirmMessage() {
        closeCurrentScreen();
    }

    public static void flushEventsAndClose() {
        while (canMoveForward()) {
            processEvent();
        }
        closeCurrentScreen();
    }

    public static void dismissMessage() {
        closeCurrentScreen();
    }

    public static void flushEventsAndAdvance() {
        while (canMoveForward()) {
            processEvent();
        }
        // Needs an active card. Type 18 is not advanced.
        if (you[endFlag] != 18) {
            advanceActiveStage(true);
        }
        closeCurrentScreen();
    }

    public static void closeAndClearParticles() {
        closeCurrentScreen();
        Particle.count = 0;
    }

    private static final boolean isActiveCardType(int type) {
        return endFlag >= 0 && you[endFlag] == type;
    }

    /**
     * The type is read before playCard and removeCard, since removal can clear endFlag.
     */
    public static void turnInActiveCard() {
        boolean wasType17 = isActiveCardType(17);
        while (canMoveForward()) {
            processEvent();
        }
        // playCard takes its rewards through endFlag, so it must run before removeCard.
        playCard(endFlag);
        removeCard(endFlag);
        if (wasType17) {
            Particle.trigger();
        }
    }

    public static void startCardHere() {
        if (findCellIndex(player.location) >= 0) {
            beginCard(findCellIndex(player.location));
            advanceActiveStage(true);
        }
    }

    public static void acknowledgeLevelUp() {
        settleTo((byte) 11);
        clearLevelMark();
    }

    public static boolean canUseActiveWaypoint() {
        return activeHasWaypoint();
    }

    public static boolean isAtActiveDestination() {
        if (endFlag < 0) {
            return false;
        }
        return player.location == money[endFlag];
    }

    public static boolean isAtActiveTarget() {
        if (endFlag >= 0 && you[endFlag] < 0) {
            return false;
        }
        return player.location == activeTarget();
    }

    public static boolean isOnWaypointStage() {
        if (endFlag < 0) {
            return false;
        }
        return normal[endFlag] == 1 && activeHasWaypoint();
    }

    public static final boolean activeHasWaypoint() {
        return hasWaypoint(endFlag);
    }

    public static final boolean hasWaypoint(byte index) {
        if (index < 0) {
            return false;
        }
        // iIsRed is checked to be below 4 before waypointOf indexes value, whose rows hold 4
        // entries.
        return normal[index] == 1 && iIsRed[index] < 4 && waypointOf(index) != -1;
    }

    public static final byte activeSource() {
        return waypointOf(endFlag);
    }

    public static final byte waypointOf(int index) {
        if (index < 0) {
            return -1;
        }
        // Needs iIsRed[index] in 0..3.
        return value[index][iIsRed[index]];
    }

    public static final byte activeTarget() {
        return targetOf(endFlag);
    }

    public static final byte targetOf(int index) {
        if (index < 0) {
            return -1;
        }
        return locationFor(index, normal[index]);
    }

    public static final byte locationFor(int index, int stage) {
        byte cardIndex = (byte) index;
        // cards with a negative type always use their second location
        if (cardIndex >= 0 && you[cardIndex] < 0) {
            stage = 1;
        }
        switch (stage) {
            case 0:
                return strings[index];
            case 1:
                return bit[index];
            case 2:
                return money[index];
            default:
                return -1;
        }
    }

    public static final int boundFor(boolean first) {
        return rewardOf(endFlag, first);
    }

    /**
     * Without an active card, the rewards last stored by playCard are returned.
     */
    public static final int rewardOf(int index, boolean first) {
        if (index < 0) {
            if (first) {
                return rewardExperience;
            }
            return rewardGold;
        }
        return cardRewards[index][first ? 0 : 1];
    }

    public static boolean isAwayFromHome() {
        return !isHomeLocation(player.location);
    }

    public static boolean canStartStoryHere() {
        return !isStoryActive() && isStoryLocationHere();
    }

    public static final boolean isStoryLocationHere() {
        return isLinkedTo(player.location);
    }

    public static final boolean isFreeCardLocation(byte location) {
        byte type;
        if ((type = firstFreeCard()) >= 0 && (getTileValue(11, type, 0) == location || getTileValue(11, type, 2) == location || getTileValue(11, type, 8) == location)) {
            return true;
        }
        return false;
    }

    public static final boolean isLinkedTo(byte location) {
        // True only when the next story card starts here and is not already the first regular card
        // in the hand.
        return nextCardType >= 0 && getTileValue(11, nextCardType, 0) == location && firstFreeCard() != nextCardType;
    }

    /**
     * Returns a card type, not a hand index. It is -1 when the hand is empty or holds only
     * negative-type cards.
     */
    public static final byte firstFreeCard() {
        byte type = -1;
        for (byte index = 0; index < cardCount; index++) {
            if (!(index >= 0 && you[index] < 0)) {
                type = you[index];
                break;
            }
        }
        return type;
    }

    /**
     * Cards with a negative type still give rewards, but set no progress bit and leave
     * nextCardType alone.
     */
    public static final void playCard(byte index) {
        if (!(index >= 0 && you[index] < 0)) {
            // show is an int bit set keyed by card type; hasWon tests bit 18.
            show = (int) setBit((long) show, (long) you[index], true);
            // Once nextCardType has reached 18 it becomes -1, otherwise it follows the played
            // type.
            nextCardType = (byte) (nextCardType >= 18 ? -1 : you[index] + 1);
            if (you[index] == 0) {
                p1Score = 2;
            }
        }
        // Rewards come from the active card via endFlag, not from index. With no active card the
        // previously stored values are reused.
        rewardExperience = boundFor(true);
        rewardGold = boundFor(false);
        player.addExperience(rewardExperience, false);
        player.addGold(rewardGold, false);
        settleTo((byte) 14);
        Particle.count = 0;
        checkAchievements();
        // This is checked only after rewards are added; advanceLevel may raise several levels at
        // once.
        if (canLevelUp()) {
            advanceLevel();
        }
    }

    public static final boolean hasScore(int type) {
        return isBitSet((long) show, (long) type);
    }

    public static final boolean hasCardWith(int type, byte stage) {
        boolean found = false;
        for (int i = 0; i < cardCount; ++i) {
            if (you[i] != type || normal[i] != stage) continue;
            found = true;
            break;
        }
        return found;
    }

    public static boolean hasWon() {
        return hasScore(18);
    }

    public static String describeActive() {
        resetText(null);
        if (endFlag >= 0 && you[endFlag] < 0) {
            resetText(null);
            writeCardText(endFlag);
        } else {
            loadText(455 + you[endFlag]);
        }
        return textBuffer.toString();
    }

    public static int handCount() {
        return cardCount;
    }

    public static String describeCard(int index) {
        return describeCardText(index, true);
    }

    public static final String describeCardText(int index, boolean shorten) {
        byte cardIndex = (byte) index;
        if (cardIndex >= 0 && you[cardIndex] < 0) {
            loadText(454);
            fillPlaceholder(textBuffer, 0, getString(219 + getCellScore((byte) index)));
        } else {
            loadText(435 + you[index]);
        }
        if (shorten) {
            // For example, a 40-character text becomes its first 27 characters plus "...", 30 in
            // all.
            truncate(textBuffer, 30);
        }
        return textBuffer.toString();
    }

    // Cuts the text to maxLength characters, ending it with "..."
    private static final void truncate(StringBuffer buffer, int maxLength) {
        if (buffer.length() > maxLength) {
            // A maxLength below 3 would make setLength throw.
            buffer.setLength(maxLength - 3);
            buffer.append("...");
        }
    }

    public static int minPlayers() {
        return 1;
    }

    public static boolean canContinue2() {
        return canMoveForward() || hasSlotLeft();
    }

    public static final void addCash(int amount) {
        cashTotal += amount;
    }

    public static void startNewGame() {
        resetRunState();
    }

    public static final void resetRunState() {
        // The arrays are allocated only on the first call; later calls keep them and their
        // contents.
        if (cachedMoves == null) {
            cachedMoves = new byte[4][3];
        }
        if (savedStats == null) {
            savedStats = new byte[7];
        }
        hintId = 0L;
        checkFlag3 = 0;
        drawPending = false;
        startNanos = 0L;
        canMove = true;
        compressedState = false;
        canUndo2 = false;
        canMoveFlag = false;
        clearEvents();
        Particle.count = 0;
    }

    /**
     * The layout is: player, backup state, the saveState block, then startNanos and hintId as 8
     * bytes each, checkFlag3, the 4x3 cachedMoves table row by row, drawPending as 0/1, curBank,
     * cells and the second state block. The fixed part between saveState and saveCells is
     * 8+8+1+12+1+1 = 31 bytes. This needs cachedMoves allocated, which resetRunState does.
     */
    public static final int saveGame(byte[] data, int offset) {
        int pos = player.save(data, offset);
        if (backupState == null) {
            backupState = new PlayerState();
        }
        pos = backupState.save(data, pos);
        // From here player2 and backupState are the same object.
        player2 = backupState;
        pos = saveState(data, pos);
        pos = writeLong(data, pos, startNanos);
        pos = writeLong(data, pos, hintId);
        data[pos++] = checkFlag3;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                data[pos++] = cachedMoves[row][column];
            }
        }
        data[pos++] = (byte) (drawPending ? 1 : 0);
        data[pos++] = curBank;
        pos = saveCells(data, pos);
        pos = writeState2(data, pos);
        return finishSave(pos);
    }

    /**
     * Must read fields in exactly the order saveGame writes them. Afterwards player2 and
     * backupState refer to the same loaded object.
     */
    public static final int loadGame(byte[] data, int offset) {
        PlayerState loaded = new PlayerState();
        int pos = loaded.load(data, offset);
        player = loaded;
        PlayerState loadedBackup = new PlayerState();
        pos = loadedBackup.load(data, pos);
        player2 = loadedBackup;
        backupState = loadedBackup;
        pos = loadState(data, pos);
        startNanos = readLong(data, pos);
        // readLong leaves pos unchanged, so its 8 bytes are skipped by hand.
        pos += 8;
        hintId = readLong(data, pos);
        pos += 8;
        checkFlag3 = data[pos++];
        if (cachedMoves == null) {
            cachedMoves = new byte[4][3];
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                cachedMoves[row][column] = data[pos++];
            }
        }
        drawPending = data[pos++] == 1;
        curBank = data[pos++];
        // Cells and the second state block are read in the same order saveGame wrote them.
        int result = finishLoad(readState2(data, loadCells(data, pos)));
        if (savedStats == null) {
            savedStats = new byte[7];
        }
        return result;
    }

    public static void clearSelection() {
        scrollDiff = false;
        redrawSelector();
    }

    /**
     * The 8 entries form two halves of width/2 = 4. Vertical input jumps by 4 between halves, and
     * horizontal input stays inside the current half.
     */
    public final void handleDrag() {
        int width = gridWidth();
        int flags = computeFlags(false, true, true, true, true);
        int dx = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
        int dy = ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
        // This is 1 when either timer check passes. It gates arming the flip flag and the
        // horizontal timer update.
        int pressed = !isTimerReady(true) && !isTimerReady(false) ? 0 : 1;
        // With the flip flag set, a vertical input switches halves (6 up to 2, 1 down to 5) and
        // clears the flag.
        if (scrollDiff) {
            if (dy != 0) {
                scrollDiff = false;
                moveSelection(0, false);
                refreshScreens();
                if (dy > 0 && hp >= width >> 1) {
                    hp -= width >> 1;
                    return;
                }
                if (dy < 0 && hp < width >> 1) {
                    hp += width >> 1;
                    return;
                }
            } else if (dx != 0 && pressed != 0) {
                updateTimer();
                return;
            }
        } else if (getFrameTime() - gameSprite > 200) {
            int previous = hp;
            // For example, hp 2 with dy +1 becomes 6, and hp 6 with dy +1 becomes 10, which the
            // next check pulls back to 6.
            hp += (width >> 1) * dy;
            // A step past either end is undone, and the flip flag is armed instead when a timer
            // check passed.
            if (hp < 0) {
                hp += width >> 1;
                if (pressed != 0) {
                    scrollDiff = true;
                }
            } else if (hp >= width) {
                hp -= width >> 1;
                if (pressed != 0) {
                    scrollDiff = true;
                }
            }
            // Horizontal moves are clamped to the current half: hp 5 plus 1 stays within 4..7, and
            // 7 plus 1 stays 7.
            if (hp < width >> 1) {
                hp = clamp(hp + dx, 0, (width >> 1) - 1);
            } else {
                hp = clamp(hp + dx, width >> 1, width - 1);
            }
            refreshScreens();
            if (hp != previous) {
                selectAndRedraw(flags, false);
            }
        }
    }

    public static final void selectAndRedraw(int flags, boolean flag) {
        moveSelection(flags, flag);
        redrawSelector();
        markRedraw(true);
    }

    private static final void redrawSelector() {
        setStartMode(5, hp & 3);
    }

    /**
     * hp & 3 is the column inside a half, so the label is one of texts 264..267.
     */
    public static final String selectorLabel() {
        return getString(264 + (hp & 3));
    }

    public final void createPlayer() {
        player = new PlayerState();
        // The column gives the kind, hp 0..7 picks the name from texts 256..263, and hp < 4 marks
        // the first half.
        byte kind = (byte) (hp & 3);
        String name = getString(256 + hp);
        boolean firstHalf = hp < 4;
        player.init(name, kind, firstHalf, (byte) 1);
        resetPlayerCounts();
        resetRunState();
        setupWorld();
        compressedState = true;
        if (hasIntro()) {
            showIntro();
        }
    }

    public static void openMenu() {
        resetGame2();
        showMenu();
    }

    public static void closeMenu() {
        resetGame2();
    }

    public static boolean canDeal() {
        return canMove || isTimerReady2(17L) == 0;
    }

    public static boolean isDealAvailable() {
        return compressedState && !hasWon();
    }

    public static boolean isPaused() {
        return canUndo2;
    }

    public static boolean isEmptyPile() {
        return pileSize() <= 0;
    }

    public static boolean canMoveLast() {
        return isBitSet((long) player.unlockedMask, (long) (cameraX3 + 4 - 4));
    }

    public static void restoreState() {
        backupState = player2;
    }

    public static final int pileSize() {
        return player == null ? 0 : countFrom(player.unlockedMask);
    }

    public static final void storeMove(byte location, byte level, boolean unlock) {
        if (backupState == null) {
            backupState = new PlayerState();
        }
        backupState.moveTo(location, level);
        if (unlock) {
            if (!backupState.isLocked()) {
                // Bit location - 4 is used, so locations 4..15 take bits 0..11. It is set only
                // when the backup state is not locked.
                player.unlockedMask = (int) setBit((long) player.unlockedMask, (long) (location - 4), true);
            }
        }
    }

    public static final void newPlayerState() {
        player = new PlayerState();
    }

    public static boolean canStackHere() {
        return backupState.area <= 15 && !isTutorial() ? !player.hasItem(getTileValue(13, backupState.area, 29)) && mapKeyCode(backupState.area) : false;
    }

    /**
     * Snapshots all 7 stats, giving isBelowMax its floor.
     */
    public static void copyCounts() {
        int i = 0;
        while (i < 7) {
            savedStats[i] = player.stats[i];
            ++i;
        }
    }

    public static void handleTap() {
        if (playFirstCard()) {
            return;
        }
        if (shownStat != ammo) {
            redrawSlot();
        }
        updateTimer();
    }

    public static void scrollSelection() {
        // Decreasing is offered only above the snapshot, and increasing only when the next step is
        // affordable.
        int flags = computeFlags(false, false, false, isBelowMax(), canBuyNext());
        // Bit 2 counts +1 and bit 8 counts -1; both together cancel.
        int direction = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
        if (direction != 0) {
            adjustCash(direction > 0, true, 1);
            moveSelection(0, false);
            refreshScreens();
        }
    }

    public static void resetPlayerCounts() {
        player.resetStats();
    }

    private static final void redrawSlot() {
        setStartMode(getMenuState(0), ammo);
    }

    public static final String slotLabel() {
        return getString(202 + ammo);
    }

    public static boolean canFinishPile() {
        return isFinishable(player.location);
    }

    public static final boolean isFinishable(byte location) {
        return hasLink(location, (byte) 0) || hasLink(location, (byte) 3);
    }

    public static final void advanceLevel() {
        player.previousLevel = player.level;
        int gained = 0;
        // Counts each level, starting at the current one, whose threshold the experience already
        // meets. The result is capped at 20.
        for (int level = player.level; level <= 20 && levelThreshold(level) <= player.experience; level++) {
            gained++;
        }
        player.level = (byte) min(player.level + gained, 20);
        // Shift binds looser than minus, so this gives 4 points per level gained and at least 4:
        // going from 3 to 5 gives (5-3)<<2 = 8.
        player.skillPoints += max(4, player.level - player.previousLevel << 2);
        canMoveFlag = true;
    }

    public static final void clearLevelMark() {
        player.previousLevel = player.level;
        canMoveFlag = false;
    }

    public static boolean hasLevelMark() {
        if (canMoveFlag) {
            settleTo((byte) 9);
        }
        return canMoveFlag;
    }

    public static final boolean canLevelUp() {
        // Never in demo mode, and never at or above level 20.
        return isDemoMode() ? false : player.level < 20 && player.experience >= levelThreshold(player.level);
    }

    public static final int levelThreshold(int level) {
        return getTileValue(14, level, 0);
    }

    public static int slotCount() {
        return 3;
    }

    public static String itemLabel(int index) {
        return getString(72 + index);
    }

    public static final boolean canBuyNext() {
        return isBuyable() && player.skillPoints >= getCardX(ammo);
    }

    public static boolean hasScoreLeft() {
        return player.skillPoints > 0;
    }

    public static boolean canAffordSlot() {
        return getPileX(ammo, player.stats[ammo]) <= player.gold;
    }

    public static void spendOne() {
        adjustCash(true, false, 1);
    }

    public static final void adjustCash(boolean increase, boolean useSkillPoints, int amount) {
        if (useSkillPoints) {
            // Raising spends getCardX(ammo) skill points per unit, and lowering refunds the same
            // amount.
            player.skillPoints += getCardX(ammo) * (increase ? -amount : amount);
        } else {
            // The gold price is looked up at the current stat level, or at the level amount lower
            // when decreasing.
            player.addGold(-getPileX(ammo, player.stats[ammo] + (!increase ? -amount : 0)), false);
        }
        player.addStat(ammo, increase ? amount : -amount);
        markRedraw(true);
        resetClock();
    }

    public static final boolean isBelowMax() {
        // Lowering is allowed only while a stat is above the copyCounts snapshot, so points spent
        // before the snapshot cannot be taken back.
        return savedStats[ammo] < player.stats[ammo];
    }

    public static void clearDirty() {
        clearLevelMark();
    }

    public static int gridWidth() {
        return 8;
    }

    public static String tileLabel(int index) {
        return getString(256 + index);
    }

    public static int gridHeight() {
        return 7;
    }

    public static String statusLabel(int index) {
        return getString(268 + index);
    }

    public static int visibleSlots() {
        return isStateEighteen() ? 6 : 7;
    }

    public static void markPlaced() {
        drawPending = true;
        byte row = findMoveIndex(findCardIndex(false), findCardIndex(true));
        byte stored;
        // -1 means no destination is stored for this row yet. One is chosen once and reused on
        // later calls.
        if ((stored = cachedMoves[row][2]) == -1) {
            byte free;
            if ((free = findFreeSlot()) != -1) {
                curBank = backupState.area;
                cachedMoves[row][2] = free;
                storeMove(free, player.level, false);
            }
        } else if (backupState.area != stored) {
            curBank = backupState.area;
            storeMove(stored, player.level, false);
        }
        busy = false;
    }

    // Starts at a random slot in 4..15 and wraps around until an unlocked one is found.
    private static final byte findFreeSlot() {
        byte found = -1;
        byte slot = (byte) (4 + randomInt(12));
        // The 13 passes visit all 12 slots, the start slot twice. The result stays -1 when no slot
        // bit is set.
        for (int i = 0; i <= 12; ++i) {
            // Slot numbers 4..15 map to mask bits 0..11, the same mapping storeMove uses.
            if (isBitSet((long) player.unlockedMask, (long) (slot - 4))) {
                found = slot;
                break;
            }
            if (++slot > 15) {
                slot = 4;
            }
        }
        return found;
    }

    public static void clearDrawFlag() {
        drawPending = false;
    }

    public static void tryPlayActive() {
        drawPending = false;
        byte source = activeSource();
        // Moves only when there is a waypoint and the backup state is not already in that area.
        if (source != -1 && backupState.area != source) {
            curBank = backupState.area;
            storeMove(source, player.level, false);
        }
    }
}
