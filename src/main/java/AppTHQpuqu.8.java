import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point and Runnable. All game and screen state lives in static fields that the
 * condition and paint code below read and write directly.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    public static AppTHQpuqu instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static final Sprite[] sprites = new Sprite[15];
    public static boolean started;
    private static int[] initialCounts = {3, 3, 3};
    public static final int[] workBuffer = new int[616];
    public static int[] progress;
    public static int menuMode;
    public static Image[] images;
    public static int currentLevel;
    private static long lastTime;
    private static long startTime;
    public static int score;
    public static int menuCount;
    public static int menuIndex;
    public static int zoneA;
    public static int zoneB;
    public static int stage;
    public static int phase;
    public static int step;
    public static Image[] loadingFrames;
    public static int loadingFrame;
    public static int loadingFrameTime;
    private static long[] timestamps;
    public static int screenId;
    private static int pendingScreen;
    private static int[] soundIds;
    public static int tick;
    public static boolean repaintAll;
    private static boolean dirty;
    private static boolean wasDirty;
    public static Selector selector;
    public static boolean painted;
    private static boolean suspended;
    private static int lastSelection;
    public static boolean soundOn;
    public static boolean showDetails;
    public static byte playerScore;
    public static byte opponentScore;
    public static byte[] saveData;
    public static int selectedIndex;
    public static int bonusCount;
    public static int comboCount;
    public static int streakCount;
    public static byte currentPlayer;
    public static Player[] players;
    public static byte gameMode;
    public static boolean autoPlay;
    public static boolean moveDone;
    public static int pendingCount;
    public static boolean turnDone;
    public static int roundCount;
    public static boolean hintShown;
    public static int hintCount;
    public static int undoCount;
    public static boolean cardDrawn;
    public static boolean cardPlayed;
    public static byte turnPhase;
    public static byte[] deck;
    public static byte[] discardPile;
    public static int deckSize;
    public static int[] highScores;
    public static int discardSize;
    public static boolean vibraOn;
    public static boolean blocked;
    public static boolean moving;
    public static boolean locked;
    public static byte[] hand;
    public static byte handSize;
    public static byte tableSize;
    public static byte[] table;
    public static byte[] melds;
    public static byte[] stock;
    public static boolean softkeysShown;
    public static Player player;
    public static Player opponent;
    public static boolean undoAvailable;
    public static boolean helpShown;
    public static boolean menuOpen;
    public static boolean saveAvailable;
    public static boolean paused;
    public static boolean firstTurn;
    public static boolean hintAvailable;
    public static boolean redoAvailable;
    public static boolean soundEnabled;
    public static boolean resultShown;
    public static boolean titleShown;
    public static boolean visible;
    public static String statusMessage;
    public static boolean selected;
    private static boolean moveRight;
    public static boolean drawingOverlay;
    public static boolean helpDirty;
    public static boolean valid;
    private static boolean empty;

    // The low 7 bits select the condition, a set high bit negates it
    public static final boolean checkCondition(int condition) {
        // Codes with no case, including 0 and 76 to 127, leave z true. They pass, and their
        // negated form fails.
        boolean z = true;
        switch (condition & 0x7f) {
            case 1:
                z = soundOn;
                break;
            case 2:
                z = isTutorialActive();
                break;
            case 3:
                z = isPlayerTurn();
                break;
            case 4:
                z = canDrawCard();
                break;
            case 5:
                z = canDiscard();
                break;
            case 6:
                z = hasMatch();
                break;
            case 7:
                z = hasPair();
                break;
            case 8:
                z = hasRun();
                break;
            case 9:
                z = canKnock();
                break;
            case 10:
                z = canPass();
                break;
            case 11:
                z = isDeckEmpty();
                break;
            case 12:
                z = isHandEmpty();
                break;
            case 13:
                z = isRoundOver();
                break;
            case 14:
                z = isGameOver();
                break;
            case 15:
                z = AppTHQpuqu.instance.isPaused();
                break;
            case 16:
                z = isFirstTurn();
                break;
            case 17:
                z = gameMode == 2;
                break;
            case 18:
                z = hasWinner();
                break;
            case 19:
                z = isTie();
                break;
            case 20:
                z = isNewRecord();
                break;
            case 21:
                z = isLastRound();
                break;
            case 22:
                z = isTimeUp();
                break;
            case 23:
                z = turnPhase == 0;
                break;
            case 24:
                z = moveDone || turnDone;
                break;
            case 25:
                z = selectedIndex != -1;
                break;
            case 26:
                z = pendingCount > 0;
                break;
            case 27:
                z = autoPlay;
                break;
            case 28:
                z = isHintAvailable();
                break;
            case 29:
                z = gameMode == 2 && playerScore > opponentScore;
                break;
            case 30:
                z = isUndoAvailable();
                break;
            case 31:
                z = isRedoAvailable();
                break;
            case 32:
                z = gameMode != 1;
                break;
            case 33:
                // Only player index 0 can pass. For any other current player this is false, and
                // canPlace, moving and isAnimating are not consulted.
                if (currentPlayer == 0) {
                    Player current = players[currentPlayer];
                    z = canPlace(current, project(current.position, AppTHQpuqu.zoneA, 45, 45, true)) && !moving && !isAnimating();
                } else {
                    z = false;
                }
                break;
            case 34:
                z = cardDrawn;
                break;
            case 35:
                z = cardPlayed;
                break;
            case 36:
                z = isSaveAvailable();
                break;
            case 37:
                z = isSoundEnabled();
                break;
            case 38:
                z = isMusicEnabled();
                break;
            case 39:
                z = isVibraEnabled();
                break;
            case 40:
                z = isHelpVisible();
                break;
            case 41:
                z = AppTHQpuqu.player.covers(project(AppTHQpuqu.player.targets, zoneB, 26, 26, true));
                break;
            case 42:
                z = AppTHQpuqu.instance.isMenuOpen();
                break;
            case 43:
                // Compares the set-bit count of position with origin's count capped at 6. For
                // example, if origin has 8 bits set, position must have exactly 6 for the counts
                // to match and this check to be false.
                z = countBits(AppTHQpuqu.player.position) != min(countBits(AppTHQpuqu.player.origin), 6) && !isBlocked();
                break;
            case 44:
                z = countBits(AppTHQpuqu.player.position) > 0 && isBlocked();
                break;
            case 45:
                z = countBits(AppTHQpuqu.player.position) != min(countBits(AppTHQpuqu.player.origin), 6);
                break;
            case 46:
                // Cases 46 and 48 are always true, so their negated codes are always false.
                z = true;
                break;
            case 47:
                z = canContinue();
                break;
            case 48:
                z = true;
                break;
            case 49:
                z = hasOptions();
                break;
            case 50:
                z = isSelectionMade();
                break;
            case 51:
                // True when targets has no set bits.
                z = countBits(AppTHQpuqu.player.targets) <= 0;
                break;
            case 52:
                z = isConfirmed();
                break;
            case 53:
                z = isAnimating();
                break;
            case 54:
                z = AppTHQpuqu.instance.isShown();
                break;
            case 55:
                z = isCardSelected();
                break;
            case 56:
                z = isPileSelected();
                break;
            case 57:
                z = isTableFull();
                break;
            case 58:
                z = isMeldValid();
                break;
            case 59:
                z = isStockEmpty();
                break;
            case 60:
                z = canMoveLeft();
                break;
            case 61:
                z = canMoveRight();
                break;
            case 62:
                z = canMoveUp();
                break;
            case 63:
                z = canMoveDown();
                break;
            case 64:
                z = hasTarget();
                break;
            case 65:
                z = hasSource();
                break;
            case 66:
                z = isLocked();
                break;
            case 67:
                z = isFull();
                break;
            case 68:
                z = isEmpty();
                break;
            case 69:
                z = isValid();
                break;
            case 70:
                z = isReady();
                break;
            case 71:
                z = isComplete();
                break;
            case 72:
                z = isStarted();
                break;
            case 73:
                z = isFinished();
                break;
            case 74:
                z = getPhase() > 1;
                break;
            case 75:
                z = isCleared();
                break;
            default:
                break;
        }
        // Any value above 127 negates, not only 128 plus a code. For example, 256 masks to 0,
        // which is true, and then negates to false. Negative codes are never negated: -1 masks to
        // 127 and returns true.
        if (condition > 127) {
            return !z;
        }
        return z;
    }

    public static final void paint(Graphics graphics) {
        // tick is refreshed on every call, even when the frame is then skipped.
        tick = currentTick();
        // Only the low byte of the screen flag counts. A non-zero byte forces this screen to draw.
        boolean flagged = (getScreenFlag(0, screenId, 1) & 0xff) != 0;
        // On a skipped frame nothing is drawn, and repaintAll, dirty, screenGraphics and painted
        // keep their values.
        if (!repaintAll && !flagged && !needsRepaint()) {
            return;
        }
        // The request flags are cleared before drawing. A draw routine that sets repaintAll or
        // dirty again therefore asks for the next frame rather than having its request wiped here.
        repaintAll = false;
        // wasDirty carries the previous dirty value only while this frame draws. It is reset to
        // false once the switch finishes.
        wasDirty = dirty;
        dirty = false;
        // The background is drawn for every screen, and each case paints on top of it.
        drawBackground(graphics);
        switch (screenId) {
            case 1:
                drawFrame(null, false, false, true, false);
                drawTitle();
                break;
            case 2:
                drawFrame(null, false, false, true, false);
                drawMessage(getText(7), -1);
                break;
            case 3:
                drawDialog(getText(5), true, false, false);
                break;
            case 4:
                drawPanel(null, getText(66), false, true, (byte) 0, false);
                break;
            case 5:
                drawDialog(getText(6), true, false, false);
                break;
            case 6:
                drawFrame(null, false, false, true, false);
                break;
            case 7:
                drawFrame(null, false, false, true, false);
                if (showDetails && !isPopupVisible() && !resultShown) {
                    drawPlayerInfo(player);
                }
                break;
            case 8:
                drawFrame(null, false, false, false, true);
                break;
            case 9:
                drawFrame(null, false, false, false, true);
                break;
            case 10:
                drawFrame(null, false, false, true, true);
                break;
            case 11:
                drawFrame(null, false, false, true, true);
                drawPlayerInfo(player);
                break;
            case 12:
                drawPrompt(null, getText(14), false, true);
                break;
            case 13:
                drawPrompt(null, getText(15), false, true);
                break;
            case 14:
                // After the game has ended, this screen shows the board with softkey set 1 instead
                // of the prompt.
                if (isGameEnded()) {
                    setSoftkeys(1);
                    drawBoard(true, false, false, false);
                    break;
                }
                drawPrompt(null, getText(16), false, true);
                break;
            case 15:
                drawFrame(null, false, false, true, true);
                if (!isPopupVisible() && !isGameEnded()) {
                    drawPlayerInfo(opponent);
                }
                break;
            case 16:
                drawFrame(null, false, !isPopupVisible(), true, true);
                break;
            case 17:
                // drawingOverlay is true only while this prompt is drawn, so the routines it calls
                // can tell. The prompt is skipped once the game has ended, unless the result has
                // been shown.
                drawingOverlay = true;
                if (!isGameEnded() || resultShown) {
                    drawPrompt(getText(51), getText(17), false, true);
                }
                drawingOverlay = false;
                break;
            case 18:
                drawPrompt(null, getText(17), false, true);
                break;
            case 19:
                drawingOverlay = true;
                if (!isGameEnded() || resultShown) {
                    drawPrompt(getText(51), getText(17), true, false);
                }
                drawingOverlay = false;
                break;
            case 20:
                drawDialog(getText(4), true, false, false);
                break;
            case 21:
                drawOptions(true, true);
                break;
            case 22:
                drawOptions(false, true);
                break;
            case 23:
                layoutBoard(true);
                updateLayout();
                // An ended game overrides the normal softkey choice and draws the board on top of
                // the layout just computed.
                if (isGameEnded()) {
                    setSoftkeys(1);
                    drawBoard(true, false, false, false);
                    break;
                }
                if (needsSoftkeys()) {
                    setSoftkeys(1);
                }
                break;
            case 24:
                drawList(null, true);
                break;
            case 25:
                drawList(null, true);
                break;
            case 26:
                drawPanel(null, null, false, true, (byte) 1, true);
                break;
            case 27:
                drawList(null, true);
                break;
            case 28:
                drawList(null, true);
                break;
            case 29:
                drawMenu(null, false, true);
                break;
            case 30:
                drawTable(null, false, (byte) 1, false, 0, true);
                break;
            case 31:
                drawPanel(null, getText(65), false, true, (byte) 0, true);
                break;
            case 32:
                drawDialog(getText(5), true, false, false);
                break;
            case 33:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 34:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 35:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 36:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 37:
                drawDialog(getText(5), true, false, false);
                break;
            case 38:
                drawDialog(getText(4), true, false, false);
                break;
            case 39:
                drawTable(null, false, (byte) 0, true, 0, false);
                break;
            case 40:
                drawPanel(null, null, true, true, (byte) 1, false);
                break;
            case 41:
                drawDialog(getText(5), false, true, false);
                break;
            case 42:
                drawDialog(getText(4), false, true, false);
                break;
            case 43:
                drawDialog(getText(4), false, false, false);
                break;
            case 44:
                drawFrame(null, true, false, false, false);
                break;
            case 45:
                drawCredits();
                break;
            case 46:
                drawDialog(getText(4), false, false, false);
                break;
            case 48:
                drawFrame(null, false, false, true, false);
                drawMessage(getText(9), -1);
                break;
            case 49:
                drawFrame(null, true, false, false, false);
                break;
            case 50:
                drawDialog(getText(4), true, false, false);
                break;
            case 51:
                drawDialog(getText(4), true, false, false);
                break;
            case 52:
                drawPanel(null, getText(68), false, true, (byte) 0, false);
                break;
            case 53:
                drawDialog(getText(5), true, false, false);
                break;
            case 54:
                drawAbout();
                break;
            case 55:
                drawDialog(getText(4), false, false, false);
                break;
            case 56:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 57:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 58:
                drawPanel(null, null, false, true, (byte) 1, false);
                break;
            case 59:
                drawHelp(true);
                break;
            case 60:
                drawHelp(true);
                break;
            case 61:
                drawHelp(true);
                break;
            case 62:
                drawHelp(true);
                break;
            case 63:
                drawHelp(true);
                break;
            case 64:
                drawHelp(true);
                break;
            case 65:
                drawHelp(true);
                break;
            case 66:
                drawHelp(true);
                break;
            case 67:
                drawHelp(true);
                break;
            case 68:
                drawHelp(true);
                break;
            case 69:
                drawHelp(true);
                break;
            case 70:
                // Help is redrawn only when helpDirty is set or a full repaint is due. helpDirty
                // is cleared only after drawing.
                if (!helpDirty && !isFullRepaint()) {
                    break;
                }
                drawHelp(false);
                helpDirty = false;
                break;
            case 71:
                drawFrame(null, true, false, false, false);
                break;
            case 72:
                drawTable(null, true, (byte) 1, false, 0, false);
                break;
            case 73:
                drawPanel(null, getText(65), true, true, (byte) 0, false);
                break;
            case 74:
                drawPanel(null, getText(67), true, true, (byte) 0, false);
                break;
            case 75:
                drawDialog(getText(5), false, true, false);
                break;
            case 76:
                drawHelp(true);
                break;
            case 77:
                drawDialog(getText(5), true, true, false);
                break;
            case 78:
                drawPanel(null, null, true, true, (byte) 1, false);
                break;
            case 79:
                drawMenu(null, true, false);
                break;
            case 80:
                drawPanel(null, null, true, true, (byte) 1, false);
                break;
            case 81:
                drawingOverlay = true;
                if (!isGameEnded() || resultShown) {
                    drawPrompt(getText(51), getText(17), true, false);
                }
                drawingOverlay = false;
                break;
            case 82:
                drawPanel(null, null, true, true, (byte) 0, false);
                break;
            case 83:
                drawDialog(getText(5), true, true, false);
                break;
            case 84:
                drawPanel(null, getText(gameMode == 2 ? 70 : 69), true, true, (byte) 1, false);
                break;
            case 85:
                drawDialog(getText(4), false, true, false);
                break;
            case 86:
                if (isLoaded()) {
                    drawList(null, false);
                }
                break;
            case 87:
                drawTable(null, false, (byte) 1, false, 0, false);
                break;
            case 88:
                {
                    // Loading animation: advance one frame every 3 seconds, up to the fourth frame
                    int now = currentTime();
                    // The frame advances by at most one step per paint, and its index stays
                    // between 0 and 3. loadingFrames must therefore hold at least four entries.
                    int frame = loadingFrame;
                    if (now - loadingFrameTime > 3000 && frame < 3) {
                        frame++;
                    }
                    // When the frame is unchanged and no full repaint is due, the image is not
                    // redrawn.
                    if (!isFullRepaint() && frame == loadingFrame) {
                        break;
                    }
                    // The frame is loaded right before drawing because frames already passed are
                    // set to null below.
                    loadFrame(frame);
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on (88, 104), the
                    // middle of a 176 by 208 area.
                    AppTHQpuqu.screenGraphics.drawImage(loadingFrames[frame], 88, 104, 3);
                    if (loadingFrame != frame) {
                        loadingFrame = frame;
                        loadingFrameTime = now;
                        // The frame just left is released, so at most the current frame stays
                        // referenced. Frame 0 is dropped when frame 1 is first shown.
                        if (loadingFrame > 0) {
                            loadingFrames[loadingFrame - 1] = null;
                        }
                    }
                    break;
                }
            case 89:
                {
                    Graphics gfx = AppTHQpuqu.screenGraphics;
                    // This screen uses a fixed 176 by 208 area rather than screenWidth and
                    // screenHeight.
                    setClip(gfx, 0, 0, 176, 208);
                    // 16777215 is 0xFFFFFF, white. 4473924, used below, is 0x444444, dark grey.
                    gfx.setColor(16777215);
                    fillRect(gfx, 0, 0, 176, 208);
                    Font font = getFont();
                    int lineHeight = font.getHeight() + 2;
                    // The bottom line height is kept free for the softkey labels.
                    int areaHeight = 208 - lineHeight;
                    // Rows shrink when the items would not fit, and the zero check avoids dividing
                    // by zero on an empty menu. Example: with font height 14, lineHeight is 16 and
                    // areaHeight is 192. Five items give rows of 16, while 20 items give min(16,
                    // 9) = 9.
                    int rowHeight = min(lineHeight, areaHeight / (menuCount == 0 ? 1 : menuCount));
                    gfx.setFont(font);
                    // Centres the list block in the area. With 5 rows of 16, y starts at 96 - 40 =
                    // 56. When menuCount is 0, the loop draws nothing.
                    int y = (areaHeight >> 1) - (menuCount * rowHeight >> 1);
                    for (int i = 0; i < menuCount; i++) {
                        String item = getMenuItem(i);
                        // The selected row is inverted: a grey bar with white text.
                        if (menuIndex == i) {
                            gfx.setColor(4473924);
                            fillRect(gfx, 0, y, 176, rowHeight);
                            gfx.setColor(16777215);
                        } else {
                            gfx.setColor(4473924);
                        }
                        // Anchor 17 is TOP|HCENTER, so each item is centred horizontally, 1 pixel
                        // below the top of its row.
                        gfx.drawString(item, 88, y + 1, 17);
                        y += rowHeight;
                    }
                    gfx.setColor(4473924);
                    String left = getLeftLabel();
                    String right = getRightLabel();
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The labels sit 2 pixels in
                    // from the sides and the bottom edge.
                    gfx.drawString(left, 2, 206, 36);
                    gfx.drawString(right, 174, 206, 40);
                    break;
                }
            case 90:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 91:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 92:
                drawPanel(null, getText(71), false, true, (byte) 1, true);
                break;
            case 93:
                drawDialog(getText(5), true, false, true);
                break;
            case 94:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 95:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 96:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 97:
                drawDialog(getText(4), false, false, false);
                break;
            case 98:
                AppTHQpuqu.screenGraphics.setColor(0);
                // Unlike the fixed-size screens, this clear covers the full screenWidth by
                // screenHeight.
                fillRect(AppTHQpuqu.screenGraphics, 0, 0, screenWidth, screenHeight);
                break;
            case 99:
                drawDialog(getText(4), false, false, false);
                break;
            case 100:
                drawList(null, false);
                break;
            case 101:
                drawPanel(null, getText(64), false, true, (byte) 0, false);
                break;
            case 102:
                drawDialog(null, false, false, false);
                break;
            case 103:
                if (isLoaded()) {
                    layoutBoard(false);
                    updateLayout();
                    drawResult(getResult(), (byte) 1, true, 0);
                }
                break;
            case 104:
                drawShop();
                break;
            case 105:
                drawShop();
                break;
            case 106:
                drawShop();
                break;
            case 107:
                drawDialog(getText(4), false, false, false);
                break;
            case 111:
                drawFrame(getText(106), false, false, true, false);
                break;
            case 112:
                if (isFullRepaint()) {
                    drawTable(null, false, (byte) 1, false, 0, false);
                }
                break;
            case 113:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 114:
                drawOptions(true, true);
                break;
            case 115:
                drawOptions(false, true);
                break;
            case 116:
                drawList(null, true);
                break;
            case 117:
                drawDialog(getText(4), true, false, true);
                break;
            case 118:
                drawDialog(getText(4), false, false, false);
                break;
            case 119:
                drawMenu(null, false, true);
                break;
            case 120:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 121:
                drawMenu(null, false, true);
                break;
            case 122:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 123:
                drawMenu(null, false, true);
                break;
            case 124:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 125:
                drawOptions(true, true);
                break;
            case 126:
                drawOptions(false, true);
                break;
            case 127:
                drawTable(null, false, (byte) 1, true, getHighlight(), true);
                break;
            case 128:
                drawDialog(getText(5), true, false, true);
                break;
            case 129:
                drawDialog(getText(5), true, false, true);
                break;
            case 130:
                drawOptions(true, true);
                break;
            case 131:
                drawOptions(false, true);
                break;
            case 132:
                drawTable(null, false, (byte) 1, true, 0, true);
                break;
            case 133:
                drawTable(null, false, (byte) 1, true, 0, true);
                break;
            case 134:
                drawingOverlay = true;
                if (!isGameEnded() || resultShown) {
                    drawPrompt(getText(51), getText(17), false, true);
                }
                drawingOverlay = false;
                break;
            case 135:
                drawPanel(null, null, false, true, (byte) 0, true);
                break;
            case 136:
                drawPanel(null, null, false, true, (byte) 1, true);
                break;
            case 137:
                drawDialog(getText(5), true, false, true);
                break;
            case 138:
                drawDialog(getText(4), false, false, false);
                break;
            case 139:
                drawMenu(null, false, false);
                break;
            case 140:
                drawTable(null, false, (byte) 1, false, 0, false);
                break;
            case 141:
                drawFrame(getText(117), false, false, true, false);
                break;
            case 142:
                drawDialog(getText(4), false, false, false);
                break;
            case 143:
                drawDialog(getText(4), false, false, false);
                break;
            case 144:
                // Progress bar scaled to 128
                progress[0] = 128;
                // Elapsed time is clamped to the duration, so the value stays between 0 and 128.
                // Example: with a duration of 2000 and 500 elapsed, (500 << 7) / 2000 = 32. At
                // 2000 or later it is 128. loadDuration() must be non-zero.
                progress[1] = (min(currentTime(), loadDuration()) << 7) / loadDuration();
                drawDialog(getText(4), false, false, false);
                break;
            case 145:
                drawTable(null, false, (byte) 1, true, 0, false);
                drawMessage(statusMessage, -1);
                break;
            default:
                break;
        }
        // screenGraphics is released after every drawn frame. Drawing code may use it only inside
        // paint, after it has been assigned for that frame.
        AppTHQpuqu.screenGraphics = null;
        wasDirty = false;
        // painted is set only when a frame was actually drawn, never on an early return.
        painted = true;
    }

    public static final void checkSelection() {
        if (selector != null) {
            int value = selector.getValue();
            // Acts only on a change, so reporting the same value again does not reapply it or
            // save.
            if (lastSelection != value) {
                // Sounds 0 and 5 are stopped before the new selection or the defaults take effect.
                stopSound(soundIds[0]);
                stopSound(soundIds[5]);
                // -128 means no selection: fall back to the defaults
                if (value != -128) {
                    // lastSelection is updated before applying, so the same value is not handled
                    // twice even if applySelection calls back here.
                    lastSelection = value;
                    applySelection(value);
                } else {
                    lastSelection = -128;
                    restoreDefaults();
                }
                // Settings are saved after both branches, whether a selection was applied or the
                // defaults were restored.
                saveSettings(true);
            }
        }
    }

    public static final void restoreDefaults() {
        // Does nothing while suspended or when canRestore() is false. In those cases nothing is
        // reset or saved.
        if (!suspended) {
            if (!canRestore()) {
                return;
            }
            // The order matters: settings are reset first, then texts are reloaded to match them,
            // then the result is saved.
            resetSettings();
            reloadTexts();
            saveSettings(true);
        }
    }
}
