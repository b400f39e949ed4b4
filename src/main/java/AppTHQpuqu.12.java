import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static int frameInterval = 60;
    public static Display display;
    public static int screenWidth;
    public static int screenHeight;
    public static final Popup[] popups = new Popup[15];
    public static boolean running;
    public static boolean[] options = new boolean[3];
    private static int firstStage = 1;
    private static int secondStage = 2;
    private static int thirdStage = 3;
    public static int tick;
    private static byte[] scratch;
    public static int queuedState;
    public static int score;
    private static int frameCounter;
    public static int[][] tables;
    public static int[] values;
    public static int viewOffset;
    private static int idleDelay;
    public static int selectedSpell;
    public static Image[] images;
    public static int state;
    public static StringBuffer textBuffer;
    public static int chainCount;
    public static byte bonusCount;
    public static boolean hasSavedBoard;
    public static boolean boardRestored;
    /** 8x8 棋盘：低5位为宝石类型，高两位为标记 */
    public static byte[] board;
    public static int markedCell;
    public static int swapTarget;
    public static int cursor;
    /** 光标像素坐标：高32位为x，低32位为y */
    public static long cursorPixel;
    public static int hintCell;
    public static int previousCursor;
    public static int cursorMoveTime;
    public static int cursorDirection;
    public static int repeatDelay;
    public static boolean repeatReady;
    public static int blockedTime;
    public static int blockedDirection;
    public static int selectedIndex;
    public static int cascadeCount;
    public static byte currentPlayer;
    public static Combatant[] combatants;
    public static byte combatantCount;
    public static byte[] unusedMana;
    public static byte gameMode;
    public static boolean turnOver;
    public static int activeEffect;
    public static boolean extraTurn;
    public static byte[] turnCounters;
    public static int aiLastTime;
    public static byte aiStep;
    public static boolean hintShown;
    public static byte moveCount;
    public static int[][] moves;
    public static int[] fallOffsets;
    public static int[] fallTimes;
    public static int fallingCount;
    public static Clock clock;
    public static boolean demoMode;
    public static int nextSparkleTime;
    public static int goldGained;
    public static int experienceGained;
    public static boolean battleOver;
    public static int winner;
    public static boolean skipIntro;
    public static int aiMoveIndex;
    public static long landedMask;
    public static long playTime;
    public static byte[] savedSlots;
    public static byte difficulty;
    public static boolean soundEnabled;
    public static byte lastHero;
    public static int lastQuest;
    public static byte tutorialStep;
    public static byte tutorialStage;
    public static byte lastCompanion;
    public static int[][] layout;
    public static int bonusTimer;
    public static Combatant hero;
    public static Combatant enemy;
    public static Combatant reserve;
    public static boolean specialBattle;
    public static boolean aiPassive;
    public static byte[] requirementTable;
    public static byte[] spellCost;
    public static StringBuffer messageBuffer;
    public static byte opponentSlot;
    public static byte moveSlot;
    public static boolean inputLocked;
    public static Session session;
    public static boolean cheatMode;
    public static String playerName;
    public static int battleCount;
    public static byte slotCount;

    /** 处理一次消除的效果 */
    public static final void applyMatch(int type, int cell, boolean horizontal, int count, int multiplier, int bonus, boolean showEffects) {
        int amount = count;
        Combatant active = combatants[currentPlayer];
        Combatant opponent = getOpponent();
        if (1 <= type && type <= 4) {
            // For mana, the reported amount is whatever addMana returns, not count times the
            // multiplier.
            amount = active.addMana(type - 1, count * multiplier);
            refreshCombatant(currentPlayer);
        } else if ((type == 7 || type == 16) && gameMode != 2) {
            int base;
            // Bonus counts four times per point and the stat percentage is added with integer
            // division, for example count 3 and bonus 1 give base 7, and a 50 percent bonus adds 3
            // for 10.
            amount = (base = count + (bonus << 2)) + base * Combatant.bonusPercent(active.stats[4]) / 100;
            if (isSpecialBattle()) {
                applySpecialDamage(amount, opponent, getOpponentIndex());
            } else if (opponent != null) {
                amount = opponent.receiveDamage(amount, active);
                refreshCombatant(getOpponentIndex());
            }
            // The active combatant also takes whatever damage triggerEvent returns.
            active.receiveDamage(triggerEvent((byte) 4, 0, 3, opponent), opponent);
            refreshCombatant(currentPlayer);
        } else if (type == 6) {
            amount = active.gainExperience(amount, true);
            addReward(false, amount);
            if (opponent != null) {
                opponent.receiveDamage(triggerEvent((byte) 4, 0, 4, active), active);
                refreshCombatant(getOpponentIndex());
            }
        } else if (type == 5) {
            active.gainGold(amount, false);
            addReward(true, amount);
            if (opponent != null) {
                opponent.receiveDamage(triggerEvent((byte) 4, 0, 5, active), active);
                refreshCombatant(getOpponentIndex());
            }
        } else if (type == 8) {
            bonusCount += count;
            refreshCombatant(1);
        }
        if (showEffects) {
            int target;
            // A five-match anchors its effects on a random cell among the five. Shorter matches
            // use the middle cell, so a horizontal three uses cell + 1 and a vertical three uses
            // cell + 8.
            if (count == 5) {
                target = offsetCell(cell, horizontal ? 2 : 4, random(5));
            } else {
                target = cell + (count >> 1) * (horizontal ? 1 : 8);
            }
            int x = 0;
            int y = 0;
            if (target >= 0) {
                // Cells are 17 pixels square, so cell 10 (row 1, column 2) gives x 42 and y 17.
                x = (target & 7) * 17 + 8;
                y = (target >> 3) * 17;
            }
            int wildcardStat = Combatant.statForGem(type);
            boolean placeWildcard = wildcardStat >= 0 && random(100) < Combatant.scaledStat(active.stats[wildcardStat], 8);
            if (count >= 3) {
                showFloatingText(bufferOf("+").append(amount).toString(), 1300, colorForType(type), x, y, true);
            }
            int textY = 68;
            // 四连以上必得额外回合，否则按属性几率
            boolean extra = count > 3;
            if (!extra) {
                int turnStat = Combatant.statForGem(type);
                extra = turnStat >= 0 && random(100) < Combatant.scaledStat(active.stats[turnStat], 4);
            }
            if (extra) {
                extraTurn = true;
                if (count > 3) {
                    showComboMarker(horizontal, cell, count);
                    String number = bufferOfInt(count).toString();
                    replaceParam(loadText(25), 0, number);
                    showFloatingText(textBuffer.toString(), 2000, 9, 68, 68, false);
                    textY = 68 + lineHeight(9);
                    if (gameMode != 2) {
                        showFloatingText(getText(26), 2000, 8, 68, textY, false);
                        textY += lineHeight(8);
                    }
                    // A five-match always places a wildcard, and the sound plays only for a
                    // four-match.
                    if (count == 5) {
                        placeWildcard = true;
                    } else {
                        playSound((byte) 1);
                    }
                    fireEvent((byte) 2, count, 0);
                } else if (gameMode != 2) {
                    showFloatingText(getText(34), 2000, 8, 68, 68, false);
                    int nextY = 68 + lineHeight(8);
                    showFloatingText(getText(35), 2000, 8, 68, nextY, false);
                    textY = nextY + lineHeight(8);
                }
            }
            if (placeWildcard) {
                setCell(target, randomWildcard());
                showFloatingText(getText(27), 2000, 8, 68, textY, false);
                textY += lineHeight(8);
            }
            if (activeEffect == 5) {
                // Effect 5 adds 20 gold on every match that shows effects, but the text appears
                // only for player 0.
                addReward(true, 20);
                active.gainGold(20, false);
                if (currentPlayer == 0) {
                    showFloatingText(getText(28), 2000, 9, 68, textY, false);
                    int nextY = textY + lineHeight(9);
                    String number = bufferOfInt(20).toString();
                    loadText(29);
                    replaceParam(textBuffer, 0, number);
                    showFloatingText(textBuffer.toString(), 1300, 8, 68, nextY, false);
                }
            }
        }
    }

    public static final void addReward(boolean gold, int amount) {
        // Gains are tallied only for player 0, and AI gains are never counted.
        if (currentPlayer != 0) {
            return;
        }
        if (gold) {
            goldGained += amount;
            return;
        }
        experienceGained += amount;
    }

    public static final int colorForType(int type) {
        switch (type) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 7;
            case 4:
                return 1;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 6;
            // Type 8, type 16 and wildcards share type 7's color.
            default:
                return 6;
        }
    }

    public static final void landGem(int cell) {
        fallOffsets[cell] = 0;
        fallingCount--;
        landedMask = withBit(landedMask, cell, true);
    }

    public static final void startFall(int cell, int rows, int delay) {
        // Fall offsets have 12 fractional bits, so eight rows is -32768. Every startFall must be
        // matched by one landGem, or fallingCount never returns to zero.
        fallOffsets[cell] = -rows << 12;
        fallTimes[cell] = clock.now + delay;
        fallingCount++;
    }

    public static final Combatant getOpponent() {
        if (gameMode != 2) {
            return combatants[getOpponentIndex()];
        }
        return null;
    }

    public static final int getOpponentIndex() {
        if (gameMode != 2) {
            // Addition binds tighter than the mask, so this toggles 0 and 1.
            return currentPlayer + 1 & 1;
        }
        return -1;
    }

    public static final boolean hasCellFlag(int cell, boolean high) {
        // Bit 7 is the high flag and bit 6 the low flag, and both are ignored by the 0x1f type
        // mask.
        if ((board[cell] & (high ? 128 : 64)) != 0) {
            return true;
        }
        return false;
    }

    public static final void setCellFlag(int cell, boolean high, boolean set) {
        if (set) {
            board[cell] = (byte) (board[cell] | (high ? 128 : 64));
            return;
        }
        // 127 clears bit 7 and 191 clears bit 6, leaving the gem type intact.
        board[cell] &= high ? 127 : 191;
    }

    public static final void handleBoardInput(boolean cursorMode) {
        if (isAnimating()) {
            return;
        }
        if (currentPlayer != 0) {
            updateAi(cursorMode);
            return;
        }
        int direction = readDirection(false, true, true, true, true);
        if (isFirePressed()) {
            markedCell = markedCell != -1 ? -1 : cursor;
            queueState(71);
            clearKeys();
            return;
        }
        if (direction != 0) {
            int row = cursor >> 3;
            int column = cursor & 7;
            int allowed;
            // Directions that would leave the board are filtered out. A press against an edge is
            // recorded in blockedTime and blockedDirection instead.
            if ((allowed = readDirection(false, row > 0, row < 7, column > 0, column < 7)) != 0) {
                byte target = offsetCell(cursor, allowed, 1);
                if (cursorMode) {
                    if (clock.now - cursorMoveTime > repeatDelay || repeatReady) {
                        moveCursorTo(target);
                        cursorDirection = allowed;
                        clearKeys();
                    }
                } else {
                    swapTarget = target;
                    queueState(70);
                }
            } else {
                blockedTime = clock.now;
                blockedDirection = direction;
            }
            repeatReady = false;
            return;
        }
        // With no key held, the repeat delay is restored so the next press moves at once.
        repeatDelay = 400;
        repeatReady = true;
    }

    public static final void moveCursorTo(int cell) {
        if (cursor == previousCursor) {
            previousCursor = cursor;
        }
        cursorMoveTime = clock.now;
        cursor = cell;
        // Each repeated move shortens the delay by 5/8 down to 70 ms: 400, 250, 156, 97, then 70.
        repeatDelay = max(70, repeatDelay * 5 >> 3);
    }

    /** 电脑玩家每500毫秒走一步 */
    private static void updateAi(boolean cursorMode) {
        int now;
        if ((now = clock.now) - aiLastTime > 500) {
            aiLastTime = now;
            // This requires moveCount > 0, otherwise the index is -1.
            int[] move = moves[currentMoveIndex()];
            if (cursorMode) {
                if (aiStep == 0) {
                    chooseAiAction();
                }
                if (aiStep == 2) {
                    moveCursorTo(move[0]);
                    aiStep = 3;
                    return;
                }
                if (aiStep == 1) {
                    queueState(72);
                    aiStep = 4;
                    return;
                }
                if (aiStep == 4) {
                    Combatant ai = combatants[1];
                    int pick = random(combatants[1].equippedCount());
                    int spell = spellAt(ai.equipped, pick, 45, 45, true);
                    int index = countSpells(combatants[1].spells);
                    // The scan runs downward and overwrites on each hit, so the lowest matching
                    // index wins. With no match, selectedSpell keeps its old value.
                    while (--index >= 0) {
                        if (spell == spellAt(combatants[1].spells, index, 45, 45, true)) {
                            selectedSpell = index;
                        }
                    }
                    aiStep = 5;
                    return;
                }
                if (aiStep == 5) {
                    aiStep = 6;
                    queueState(72);
                    return;
                }
                // Step 3 marks the cursor cell but leaves aiStep unchanged.
                if (aiStep == 3) {
                    markedCell = markedCell != -1 ? -1 : cursor;
                    queueState(71);
                    return;
                }
                aiStep = 0;
                return;
            }
            swapTarget = offsetCell(cursor, move[2], 1);
            queueState(70);
        }
    }

    private static final void chooseAiAction() {
        int[] move = moves[currentMoveIndex()];
        int gem;
        // The AI considers casting only for a move whose move[4] is 3 and whose gem is not a
        // damage gem. The chance is 20 plus twice the skill, for example skill 10 gives 40
        // percent.
        if (!isAiPassive() && move[4] == 3 && !((gem = move[3]) == 7 || gem == 16) && combatants[1].canCast()
                && random(100) < 20 + (combatants[1].skill << 1)) {
            aiStep = 1;
            return;
        }
        aiStep = 2;
    }

    /** 按方向位移动格子：2右 8左 4下 1上 */
    public static final byte offsetCell(int cell, int direction, int distance) {
        // Adding combined bits moves diagonally, for example cell 27 with direction 6 (right and
        // down) and distance 1 gives 27 + 1 + 8 = 36. Nothing checks the board edges, so callers
        // must keep the result inside 0..63.
        return (byte) (cell + (((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1)) * distance
                + (((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1) << 3) * distance);
    }

    public static final void startBattle() {
        battleOver = false;
        winner = -1;
        combatants = new Combatant[gameMode != 2 ? 2 : 1];
        unusedMana = new byte[gameMode != 2 ? 2 : 1];
        combatants[0] = hero;
        unusedMana[0] = computeUnusedMana(0);
        combatantCount = 1;
        if (gameMode != 2) {
            combatants[1] = enemy;
            unusedMana[1] = computeUnusedMana(1);
            combatantCount = 2;
        }
        // A saved board is reused in every mode except 1, skipping the whole reset below.
        if (hasSavedBoard && gameMode != 1) {
            boardRestored = true;
        } else {
            board = new byte[64];
            selectedIndex = -1;
            cascadeCount = 0;
            currentPlayer = 0;
            markedCell = -1;
            swapTarget = -1;
            fillBoard();
            combatants[0].resetForBattle();
            if (gameMode != 2) {
                combatants[1].resetForBattle();
            }
            if (!skipIntro && gameMode != 1) {
                beginIntro((byte) 0);
            }
            skipIntro = false;
            if (isCheatMode()) {
                for (int i = 0; i < 4; i++) {
                    combatants[0].addMana(i, 10);
                }
            }
            turnCounters[0] = 0;
            turnCounters[1] = 0;
            goldGained = 0;
            experienceGained = 0;
            activeEffect = 0;
            resetStats();
            boardRestored = false;
        }
        extraTurn = false;
        turnOver = false;
        // Cell 28 is row 3, column 4.
        cursor = 28;
        resetCursorPixel();
        markedCell = -1;
        chainCount = 0;
        Effects.reset();
        blockedDirection = 0;
        hintShown = false;
        refreshLayout(true);
        playTune((byte) 31);
    }

    private static final void resetCursorPixel() {
        previousCursor = cursor;
        int x = (cursor & 7) * 17 + 3;
        // The mask keeps a negative y from sign-extending over the x half of the packed value.
        cursorPixel = (long) x << 32 | (cursor >> 3) * 17 + 2 & 0xffffffffL;
    }

    /** 计算法术用不到的法力颜色掩码 */
    private static final byte computeUnusedMana(int index) {
        Combatant combatant = combatants[index];
        int needed = 0;
        int count = countSpells(combatant.spells);
        for (int i = 0; i < count; i++) {
            loadSpell(spellAt(combatant.spells, i, 45, 45, true));
            for (int color = 0; color < 4; color++) {
                if (spellCost[color] > 0) {
                    needed |= 1 << color;
                }
            }
        }
        // Bits are set for colors no equipped spell costs, for example a needed mask of 0101 gives
        // 1010. This relies on loadSpell filling spellCost.
        return (byte) (0xf & ~needed);
    }

    private static final boolean isManaUnused(int color) {
        // The color arrives as gem type 1-4 and is made zero-based here. requirementTable holds
        // four entries per row.
        color--;
        if (isSpecialBattle()) {
            int row = lookup(13, combatants[1].id, 29);
            if (requirementTable[(row << 2) + color] <= 0) {
                return true;
            }
            return false;
        }
        if ((unusedMana[currentPlayer] & 1 << color) != 0) {
            return true;
        }
        return false;
    }

    /** 生成不含三连的初始棋盘 */
    public static final void fillBoard() {
        fallOffsets = new int[64];
        fallTimes = new int[64];
        fallingCount = 0;
        byte left = 0;
        byte leftOfLeft = 0;
        byte cell = 0;
        for (int row = 0; row <= 7; row++) {
            for (int column = 0; column <= 7; column++) {
                byte gem;
                if (row > 1) {
                    do {
                        // From row 2 onward, the gem avoids a vertical triple with the two cells
                        // above and is rerolled until it also avoids a horizontal triple. Left and
                        // leftOfLeft are not reset per row, so in columns 0 and 1 they still hold
                        // the previous row's last gems.
                        gem = randomGemAvoiding((byte) (board[cell - 8] & 0x1f), (byte) (board[cell - 16] & 0x1f));
                    } while (column > 1 && formsTriple(gem, left, leftOfLeft));
                } else {
                    gem = randomGemAvoiding(left, leftOfLeft);
                }
                setCell((int) cell, gem);
                leftOfLeft = left;
                left = gem;
                // The fall starts eight rows up, and lower rows start sooner: row 7 has a base
                // delay of 200 ms and row 0 has 550 ms, before the column wave and up to 99 ms of
                // jitter.
                startFall(cell, 8, (7 - row) * 50 + 200 - sinScaled(column * 180 >> 3, 200) + random(100));
                cell++;
            }
        }
    }

    public static final boolean formsTriple(byte first, byte second, byte third) {
        if (canMatch(first, second) && canMatch(second, third) && canMatch(first, third)) {
            return true;
        }
        return false;
    }

    public static final byte randomGemAvoiding(byte first, byte second) {
        byte gem;
        while (formsTriple(gem = randomGem(), first, second)) {}
        return gem;
    }

    public static final byte randomGem() {
        int roll = random(100);
        byte gem;
        // In mode 2 the first five rolls all give type 8, so this branch never yields a wildcard
        // there. A 7 becomes 16 only when the roll is also below 10.
        if (gameMode == 2 && roll < 5) {
            gem = 8;
        } else if (roll < 2) {
            gem = randomWildcard();
        } else if ((gem = (byte) (1 + random(7))) == 7 && roll < 10) {
            gem = 16;
        }
        return gem;
    }

    public static final byte randomWildcard() {
        // This yields only 9-12, although canMatch accepts wildcards up to 15.
        return (byte) (9 + random(4));
    }

    public static final boolean canMatch(int first, int second) {
        if (first == second) {
            return true;
        }
        // Types 1-4 match wildcards 9-15. Types 5, 6 and 8 match only themselves, and 7 and 16
        // match each other.
        switch (first) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (9 <= second && second <= 15) {
                    return true;
                }
                return false;
            case 5:
            case 6:
            case 8:
                return false;
            case 7:
                if (second == 16) {
                    return true;
                }
                return false;
            case 16:
                if (second == 7) {
                    return true;
                }
                return false;
            default:
                if (!(1 <= second && second <= 4)) {
                    if (!(9 <= second && second <= 15)) {
                        return false;
                    }
                }
                return true;
        }
    }

    /** 在[min, max]区间内循环加上偏移 */
    private static final int wrap(int min, int max, int value, int delta) {
        int result;
        if ((result = value + delta) > max) {
            // This wraps only once, so the result stays in range only while the absolute delta is
            // at most max - min + 1. For example, wrap(-17, 136, 130, 20) gives 150 - 154 = -4.
            result -= max - min + 1;
        } else if (result < min) {
            result += max - min + 1;
        }
        return result;
    }

    public static final int currentMoveIndex() {
        if (moveCount <= 0) {
            return -1;
        }
        if (currentPlayer == 0) {
            return 0;
        }
        return aiMoveIndex;
    }

    public static final void updateSparkle() {
        if (state != 65 && state != 59) {
            if (clock.now > nextSparkleTime) {
                int tries = 0;
                int cell = random(64);
                while (tries < 64) {
                    byte gem = (byte) (board[cell] & 0x1f);
                    // This is a linear probe from a random cell that wraps at 64. If no gem of
                    // type 1-4 exists, nothing sparkles, but the next attempt is still scheduled
                    // 400-3399 ms later.
                    if (1 <= gem && gem <= 4) {
                        Effects.sparkle(cell);
                        break;
                    }
                    tries++;
                    cell++;
                    cell &= 0x3f;
                }
                nextSparkleTime = clock.now + (400 + random(3000));
                return;
            }
            return;
        }
    }

    /** 光标在200毫秒内从旧格子滑向新格子 */
    public static final void updateCursorPixel() {
        int x = (cursor & 7) * 17 + 3;
        int y = (cursor >> 3) * 17 + 2;
        if (previousCursor != cursor) {
            int remaining;
            if ((remaining = 200 - (clock.now - cursorMoveTime)) <= 0) {
                previousCursor = cursor;
            } else {
                int fromX;
                if ((fromX = (previousCursor & 7) * 17 + 3) != x) {
                    int dx;
                    int direction;
                    // The offset is negated so the cursor starts near the old cell and shrinks to
                    // zero as the remaining time runs out. The range -17..136 lets the slide wrap
                    // past the 8 x 17 board edge.
                    x = wrap(-17, 136, x,
                            remaining * fitTo((dx = x - fromX) < 0 ? -dx : dx, 17) / 200
                            * -((((direction = cursorDirection) & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1)));
                }
                int fromY;
                if ((fromY = (previousCursor >> 3) * 17 + 2) != y) {
                    int dy;
                    int direction;
                    y = wrap(-17, 136, y,
                            remaining * fitTo((dy = y - fromY) < 0 ? -dy : dy, 17) / 200
                            * -((((direction = cursorDirection) & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1)));
                }
            }
        }
        // This packs x and y the same way as resetCursorPixel, but one pixel up and to the left.
        cursorPixel = (long) (x - 1) << 32 | y - 1 & 0xffffffffL;
    }

    public static final boolean canPlayerMove() {
        if (currentPlayer == 0 && !isMenuOpen() && (state == 60 || state == 61 || state == 63)) {
            return true;
        }
        return false;
    }

    public static void advanceTutorial() {
        // This only advances from stage 1 to stage 2, and other stages are left unchanged.
        if (tutorialStage == 1) {
            tutorialStage++;
        }
    }

    public static final int writeProfile(byte[] data, int offset) {
        int pos = writeLong(data, offset, playTime);
        // The layout is 8 bytes of playTime, 10 slot bytes, 3 single bytes, a 4-byte lastQuest and
        // 3 more bytes, 27 in all. readProfile must read the same order.
        for (int i = 0; i < 10; i++) {
            data[pos++] = savedSlots[i];
        }
        data[pos++] = difficulty;
        data[pos++] = (byte) (soundEnabled ? 1 : 0);
        data[pos++] = lastHero;
        int next = writeInt(data, pos, lastQuest);
        data[next++] = tutorialStep;
        data[next++] = tutorialStage;
        data[next++] = lastCompanion;
        return next;
    }

    public static final int readProfile(byte[] data, int offset) {
        playTime = readLong(data, offset);
        offset += 8;
        for (int i = 0; i < 10; i++) {
            savedSlots[i] = data[offset++];
        }
        difficulty = data[offset++];
        soundEnabled = data[offset++] == 1;
        lastHero = data[offset++];
        // This decodes big-endian and must mirror the byte order of writeInt.
        lastQuest = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        tutorialStep = data[offset++];
        tutorialStage = data[offset++];
        lastCompanion = data[offset++];
        return offset;
    }

    public static final void resetProfile() {
        playTime = 0L;
        difficulty = 0;
        soundEnabled = true;
        // Hero, quest and companion reset to -1, while savedSlots are left as they are.
        lastHero = -1;
        lastQuest = -1;
        tutorialStep = 0;
        tutorialStage = 0;
        lastCompanion = -1;
    }
}
