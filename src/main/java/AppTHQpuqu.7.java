import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static AppTHQpuqu instance;
    public static int frameCount;
    public static final Slot[] slots = new Slot[15];
    private static boolean initialized;
    private static int[] levelLimits = {3, 3, 3};
    private static int[] bestScores = {-1, -1, -1};
    private static int speedFactor = 1;
    public static final int[] tileData = new int[616];
    public static int tileCount;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean paused;
    private static boolean dataLoaded;
    private static boolean tutorialSeen;
    private static boolean saveDirty;
    public static byte[][] levelData;
    public static int levelCount;
    public static byte[][] mapData;
    public static int mapCount;
    private static long startTime;
    private static long lastFrameTime;
    public static int elapsed;
    private static int frameDelay;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int cursorCell;
    public static int viewX;
    public static int viewY;
    public static Image[] images;
    public static int imageCount;
    /**
     * Volatile so a write from one thread is seen by the thread that reads it.
     */
    public static volatile int keyState;
    private static boolean keyHeld;
    public static int[] backCommandIndex;
    public static int currentScreen;
    private static int pendingCommand;
    private static int[] keyCodes;
    public static int[] commandIds;
    private static int lastKey;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static boolean repaintRequested;
    private static boolean fullRepaint;
    private static boolean inputBlocked;
    public static Popup popup;
    private static int popupTimer;
    public static boolean running;
    private static boolean switchingScreen;
    private static int[] parentScreens;
    public static int remainingCount;
    public static int totalCount;
    public static byte pendingChoice;
    public static byte confirmedChoice;
    public static boolean replayMode;
    public static int hoverRow;
    public static int hoverColumn;
    public static int homeRow;
    public static int homeColumn;
    public static int boardLeft;
    public static int boardTop;
    public static int cellSize;
    public static byte winner;
    public static Player[] players;
    public static byte gameMode;
    public static boolean hintsShown;
    public static int hintStep;
    public static boolean gameOver;
    public static byte[] moveHistory;
    public static int savedTicks;
    public static int[] scoreTable;
    public static Clock clock;
    public static boolean timerRunning;
    public static boolean timerPaused;
    public static int animFrame;
    public static int animStep;
    public static int animX;
    public static int animY;
    public static boolean restartRequested;
    public static byte difficulty;
    public static byte boardSize;
    public static byte rulesMode;
    public static byte firstPlayer;
    public static byte aiLevel;
    public static Player currentPlayer;
    public static boolean roundActive;
    public static byte[] resultData;
    public static int messageX;
    public static int messageY;
    public static int messageTime;
    public static int messageColor;
    public static boolean menuOpen;
    public static int scrollOffset;
    public static int scrollMax;
    public static int scrollStep;
    public static int screenMode;
    public static int menuSelection;
    public static int menuCount;
    public static int menuTop;
    public static int menuHeight;
    public static boolean confirmShown;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogTimer;
    public static int dialogResult;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static boolean shakeActive;
    public static int shakeTime;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectTimer;

    public static final void requestRepaint(boolean full) {
        repaintRequested = true;
        // The full flag is sticky: a later partial request never downgrades a pending full
        // repaint.
        fullRepaint = fullRepaint || full;
    }

    public static final boolean isInputBlocked() {
        // Input counts as blocked while the flag is set or a transition is running.
        if (!inputBlocked && !isTransitionActive()) {
            return false;
        }
        return true;
    }

    public static final void setPopup(Popup popup) {
        AppTHQpuqu.popup = popup;
    }

    private static final void switchScreen(int screen, boolean back) {
        int previous = currentScreen;
        if (!back) {
            if (parentScreens[screen] != 0) {
                // the target is already on the back stack: drop the links above it
                int next;
                // Walk from the current screen up its parent links, clearing each, until the
                // target or a 0 link is reached. The target keeps its own parent. Example: after
                // 5→7→9, parent[7]=5 and parent[9]=7; opening 7 from 9 clears parent[9] only, so
                // going back from 7 still leads to 5.
                for (int s = previous; s != screen && s != 0; s = next) {
                    next = parentScreens[s];
                    parentScreens[s] = 0;
                }
            } else {
                // A 0 link means "not on the stack", so a screen with no parent is treated as new
                // here. After 5→7, opening 5 from 7 sets parent[5]=7 rather than unwinding.
                parentScreens[screen] = previous;
            }
        } else {
            parentScreens[previous] = 0;
        }
        // The flag is held only while the old screen is left and the new one entered.
        switchingScreen = true;
        leaveScreen();
        currentScreen = screen;
        enterScreen();
        switchingScreen = false;
        // A full repaint is asked for only when the screen actually changed; re-entering the same
        // screen only marks it dirty.
        requestRepaint(previous != screen);
    }

    public static final boolean dispatchKey(int key) {
        // A key code of -128 marks a key with no binding. Such a key is left unconsumed so the
        // caller can handle it; a bound key is handled and the key state cleared.
        if (keyCodes[key] != -128) {
            handleKey(key);
            clearKeys();
            return true;
        }
        return false;
    }

    public static final void setPendingCommand(int pendingCommand) {
        AppTHQpuqu.pendingCommand = pendingCommand;
    }

    public static final boolean runPendingCommand() {
        // -1 means no command is pending.
        if (pendingCommand != -1) {
            return runCommand(pendingCommand);
        }
        return false;
    }

    public static final boolean runCommand(int command) {
        // Cleared before the action runs, so an action that queues a follow-up command (such as
        // action 71 queueing 78) keeps it for the next runPendingCommand instead of having it
        // wiped.
        pendingCommand = -1;
        // A popup whose command id matches takes the command before the table is consulted.
        if (popup != null && popup.getCommandId() == command) {
            popup.activate();
            popupClosed();
            return true;
        }
        int previousScreen = currentScreen;
        // packed entry: condition in bits 0-7, action in bits 8-15, target above
        int entry;
        // A failed condition returns false with no action and no navigation.
        if (!isConditionMet((entry = commandEntry(command)) & 0xff)) {
            return false;
        }
        performAction(entry >> 8 & 0xff);
        // Navigation is skipped if the action already changed screens, and false is then returned
        // even though the action ran.
        if (previousScreen == currentScreen) {
            // The signed shift keeps negative targets negative. Example: entry 0xFFFF0203 gives
            // condition 3, action 2 and target -1, which exits.
            return navigate(entry >> 16);
        }
        return false;
    }

    public static final void performAction(int action) {
        switch (action) {
            case 1:
                onAction1();
                return;
            case 2:
                onAction2();
                return;
            case 3:
                onAction3();
                return;
            case 4:
                onAction4();
                return;
            case 5:
                onAction5();
                return;
            case 6:
                onAction6();
                return;
            case 7:
                onAction7();
                return;
            case 8:
                onAction8();
                return;
            case 9:
                onAction9();
                return;
            case 10:
                onAction10();
                return;
            case 11:
                onAction11();
                return;
            case 12:
                onAction12();
                return;
            case 13:
                onAction13();
                return;
            case 14:
                onAction14();
                return;
            case 15:
                onAction15();
                return;
            case 16:
                onAction16();
                return;
            case 17:
                instance.showPage(4, true);
                return;
            case 18:
                return;
            case 19:
                onAction19();
                return;
            case 20:
                instance.onAction20();
                return;
            case 21:
                onAction21();
                return;
            case 22:
                onAction22();
                return;
            case 23:
                instance.showPage(resolvePage(8), true);
                return;
            case 24:
                onAction24();
                return;
            case 25:
                onAction25();
                return;
            case 26:
                onAction26();
                return;
            case 27:
                openPage(resolvePage(10), 0, true);
                return;
            case 28:
                instance.showPage(resolvePage(10), true);
                return;
            case 29:
                onAction29();
                return;
            case 30:
                onAction30();
                return;
            case 31:
                openPage(6, 4, false);
                return;
            case 32:
                onAction32();
                return;
            case 33:
                openPage(mapPage(currentSelection()), 0, false);
                return;
            case 34:
                onAction34();
                return;
            case 35:
                gameMode = 1;
                bonusActive = false;
                return;
            case 36:
                onAction36();
                return;
            case 37:
                openPage(pageVariant(18, true), 0, true);
                return;
            case 38:
                openPage(pageVariant(18, true), 8, false);
                return;
            case 39:
                return;
            case 40:
                onAction40();
                return;
            case 41:
                onAction41();
                return;
            case 42:
                openPage(1926, 8, false);
                return;
            case 43:
                openPage(1926, 0, false);
                return;
            case 44:
                instance.showPage(1926, true);
                return;
            case 45:
                instance.showPage(currentSelection(), false);
                return;
            case 46:
                onAction46();
                return;
            case 47:
                instance.onAction47();
                return;
            case 48:
                onAction48();
                return;
            case 49:
                instance.onAction49();
                return;
            case 50:
                onAction50();
                return;
            case 51:
                return;
            case 52:
                instance.onAction52();
                return;
            case 53:
                // Round and timer state are cleared before onAction53 runs, so that handler sees a
                // stopped clock.
                roundActive = false;
                clock.reset();
                timerRunning = false;
                timerPaused = false;
                onAction53();
                return;
            case 54:
                {
                    byte scoreFirst = 0;
                    byte scoreSecond = 0;
                    // In replay mode winner is not recomputed and keeps its earlier value.
                    if (!replayMode) {
                        if (gameMode != 2) {
                            // Scores are compared only outside campaign and training mode. In
                            // every other branch both scores stay 0, so the second message below
                            // is never shown for them.
                            if (!(isCampaignMode() && !isTrainingMode()) && !isTrainingMode()) {
                                // Slot 5 of each player's stats is the score compared here.
                                scoreFirst = players[0].stats[5];
                                scoreSecond = players[1].stats[5];
                                // a tie is decided at random
                                winner = (byte) (scoreFirst > scoreSecond ? 0 : scoreFirst < scoreSecond ? 1 : randomInt(2));
                            } else {
                                winner = 0;
                            }
                        } else {
                            winner = 0;
                        }
                    }
                    if (gameMode == 2) {
                        showResult(68);
                    } else {
                        showMessage(getText(winner == 0 ? 21 : 22), 2000, 9, 68, 68, false);
                    }
                    if (!replayMode) {
                        // The second line sits one line of style 9 below the first message, which
                        // was drawn at y 68.
                        int y = 68 + lineHeight(9);
                        if (scoreFirst != scoreSecond) {
                            showMessage(getText(24), 2000, 8, 68, y, false);
                        }
                    }
                    return;
                }
            case 55:
                onAction55();
                return;
            case 56:
                // The tick count is saved before the state change, which may move the clock.
                savedTicks = clock.ticks;
                setGameState((byte) 2);
                return;
            case 57:
                onAction57();
                return;
            case 58:
                onAction58();
                return;
            case 59:
                onAction59();
                return;
            case 60:
                onAction60();
                return;
            case 61:
                if (isLocked()) {
                    // When locked, neither the option nor onAction60 is touched.
                    break;
                }
                setOption(true);
                onAction60();
                return;
            case 62:
                if (isLocked()) {
                    break;
                }
                setOption(false);
                onAction60();
                return;
            case 63:
                onAction63();
                return;
            case 64:
                onAction64();
                return;
            case 65:
                onAction65();
                return;
            case 66:
                // -1 in both means no cell is hovered.
                hoverRow = -1;
                hoverColumn = -1;
                return;
            case 67:
                hintsShown = true;
                setGameState((byte) 2);
                return;
            case 68:
                onAction68();
                return;
            case 69:
                hintsShown = false;
                hintStep = 0;
                return;
            case 70:
                onAction70();
                return;
            case 71:
                onAction60();
                // Runs after onAction60 so its result is seen. Command 78 is only queued here, not
                // run.
                if (gameOver || remainingCount <= 0) {
                    setPendingCommand(78);
                }
                return;
            case 72:
                onAction72();
                return;
            case 73:
                onAction73();
                // The update is applied only when one is pending after onAction73.
                if (hasPendingUpdate()) {
                    applyUpdate();
                }
                return;
            case 74:
                confirmedChoice = pendingChoice;
                return;
            case 75:
                instance.onAction75();
                return;
            case 76:
                instance.onAction76();
                return;
            case 77:
                onAction77();
                return;
            case 78:
                onAction78();
                return;
            case 79:
                onAction79();
                return;
            case 80:
                onAction80();
                return;
            case 81:
                onAction81();
                return;
            case 82:
                // The clock is reset before onAction85 and startRound, so the new round starts
                // from a cleared timer.
                clock.reset();
                timerRunning = false;
                timerPaused = false;
                onAction85();
                startRound();
                return;
            case 83:
                instance.onAction83();
                return;
            case 84:
                instance.onAction84();
                return;
            case 85:
                onAction85();
                return;
            case 86:
                onAction86();
                return;
            case 87:
                onAction87();
                return;
            case 88:
                restartRequested = true;
                onAction88();
                return;
            case 89:
                onAction89();
                return;
            case 90:
                onAction90();
                return;
            case 91:
                onAction34();
                return;
            case 92:
                onAction92();
                return;
            case 93:
                onAction93();
                return;
            case 94:
                instance.onAction94();
                return;
            case 95:
                instance.onAction95();
                return;
            case 96:
                onAction96();
                return;
            case 97:
                onAction97();
                return;
            case 98:
                onAction98();
                return;
            case 99:
                onAction99();
                return;
            case 100:
                onAction100();
                return;
            case 101:
                onAction101();
                return;
            case 102:
                onAction102();
                return;
            case 103:
                onAction103();
                return;
            case 104:
                gameMode = 2;
                return;
            case 105:
                {
                    // toggle the mark on the cell under the cursor
                    Player player = currentPlayer;
                    int cell = locateCell(currentPlayer.cells, cursorCell, 26, 26, true);
                    // The mark bit is flipped, so running this twice on the same cell restores it.
                    player.marks = setBit(player.marks, cell, !testBit(player.marks, cell));
                    // Marks are updated before the repaint so the redraw shows the new state.
                    updateMarks();
                    requestRepaint(true);
                    return;
                }
            case 106:
                instance.onAction106();
                return;
            case 107:
                onAction107();
                return;
            case 108:
                onAction108();
                return;
            case 109:
                instance.onAction109();
                return;
            case 110:
                onAction88();
                return;
            case 111:
                onAction111();
                return;
            case 112:
                openPage(6, 0, true);
                return;
            case 113:
                instance.onAction113();
                return;
            case 114:
                onAction114();
                return;
            case 115:
                return;
            case 116:
                return;
            case 117:
                return;
            case 118:
                return;
            case 119:
                return;
            case 120:
                openPage(32, 0, true);
                return;
            case 121:
                return;
            case 122:
                onAction122();
                return;
            case 123:
                // In replay mode the game mode is left as it was.
                if (!replayMode) {
                    gameMode = 0;
                }
                return;
            case 124:
                onAction124();
                return;
            case 125:
                onAction125();
                return;
            case 126:
                onAction126();
                return;
            case 127:
                menuSelection = -2;
                return;
            case 128:
                onAction128();
                return;
            case 129:
                onAction129();
                return;
            case 130:
                onAction130();
                return;
            case 131:
                onAction131();
                return;
            case 132:
                instance.onAction132();
                return;
            case 133:
                applySetting(true);
                return;
            case 134:
                applySetting(false);
                return;
            case 135:
                onAction135();
                return;
            case 136:
                onAction136();
                return;
            case 137:
                instance.onAction137();
                return;
            case 138:
                gameMode = 3;
                return;
            case 139:
                return;
            case 140:
                onAction140();
                return;
            case 141:
                openPage(resolvePage(pageVariant(10, false)), 0, false);
                return;
            case 142:
                instance.onAction142();
                return;
            case 143:
                onAction143();
                return;
            case 144:
                onAction144();
                return;
            case 145:
                onAction145();
                return;
            case 146:
                onAction146();
                return;
            case 147:
                onAction147();
                return;
            case 148:
                return;
            case 149:
                onAction149();
                return;
            case 150:
                instance.showPage(resolvePage(currentSelection()), false);
                return;
            case 151:
                return;
            case 152:
                instance.onAction152();
                return;
            case 153:
                onAction153();
                return;
            case 154:
                onAction154();
                return;
            case 155:
                onAction155();
                return;
            case 156:
                onAction156();
                return;
            case 157:
                onAction157();
                return;
            case 158:
                onAction158();
                return;
            case 159:
                onAction159();
                return;
            case 160:
                openPage(currentSelection(), 32, false);
                return;
            case 161:
                // onPageOpened runs only when openPage reports success.
                if (openPage(currentSelection(), 0, false)) {
                    onPageOpened();
                }
                return;
            case 162:
                onAction162();
                return;
            case 163:
                applyStoredValue(storedValue());
                return;
            case 164:
                instance.onAction164();
                return;
            case 165:
                onAction165();
                return;
            case 166:
                instance.onAction166();
                break;
            // Action 0 and codes with no case do nothing. Action codes come from 8 bits, so the
            // range is 0 to 255.
            default:
                break;
        }
    }

    /**
     * Follows a navigation target: 0 does nothing, -1 exits, -2 runs the screen's back
     * command, -3 stays, -4 returns to the parent screen, 146 and above pick the first
     * table row whose condition holds, anything else opens that screen.
     */
    public static final boolean navigate(int target) {
        if (target == 0) {
            return false;
        }
        if (target == -3) {
            return true;
        }
        if (target == -2) {
            int index = backCommandIndex[currentScreen];
            // The back command goes through runCommand, so it can run an action and navigate
            // again; its result does not change the true returned here.
            runCommand(commandIds[index]);
        } else if (target == -1) {
            // The current screen is reset to 0 before shutdown and destroy run.
            currentScreen = 0;
            shutdown();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (target == -4) {
            switchScreen(parentScreens[currentScreen], true);
        } else {
            if (target >= 146) {
                // Table 2 maps the target (146 and above) to the first row of its group in table
                // 3.
                int row = readTableEntry(2, target - 146, 0);
                // There is no end check on this scan: each group of rows in table 3 must end with
                // a row whose condition holds, or the loop reads past it.
                while (true) {
                    int entry;
                    if (isConditionMet((entry = readTableEntry(3, row, 0)) & 0xff)) {
                        performAction(entry >> 8 & 0xff);
                        // Table rows are followed recursively, and that call's result is ignored;
                        // the table path always returns true.
                        navigate(entry >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            switchScreen(target, false);
        }
        return true;
    }
}
