import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu
        extends MIDlet
        implements Runnable {
    public static int FRAME_MS = 60;
    public static AppTHQpuqu instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int selectedIndex;
    public static int level2;
    public static final MenuItem[] menuItems = new MenuItem[15];
    public static final SoundChannel[] currentSlots = new SoundChannel[1];
    private static boolean[] flags3 = {true, true, true};
    private static int[] currentLevels = {3, 3, 3};
    private static int[] frameCounts = {3, 3, 3};
    public static boolean[] dirty = new boolean[3];
    private static int[] sentinels = {-1, -1, -1};
    private static int modeThree = 3;
    public static int[] counters;
    public static int frameIndex;
    public static int mode2;
    public static byte[][] tileData2;
    public static int cameraX;
    public static int cameraY;
    public static short[][] animFrames;
    public static int cameraX2;
    public static int score2;
    private static char separatorChar;
    public static int timer2;
    public static int menuVariant;
    public static int cursorX;
    public static int pageIndex;
    public static int ammo;
    public static int level;
    public static int exp;
    public static int score;
    public static int frameNo;
    public static int itemCount;
    public static int flags;
    public static volatile int busyFlag;
    public static int bitPosition;
    public static boolean dirtyFlagC;
    public static final long[] keyCodes;
    public static StringBuffer textBuffer;
    public static String[] labels;
    /**
     * Per-label ints: [0] start clock, [1] lifetime, [2] style passed to measureText and
     * getLineHeight, [3] centre x, [4] y with 12 fraction bits, [5] zero if the label counts
     * toward maxRight.
     */
    public static int[][] labelInfo;
    public static int labelCount;
    public static int maxRight;
    public static int lastClock;
    public static int frameTicks;
    public static boolean canUndo2;
    public static int selectedSlot;
    /**
     * Board cell index as row * 8 + column, row = cursorCell >> 3, column = cursorCell & 7.
     */
    public static int cursorCell;
    /**
     * High 32 bits hold the cursor x offset and the low 32 bits the y offset. They are added to 17
     * and 56 in drawCursorLayer.
     */
    public static long cursorKey;
    public static int hintCount;
    public static int pressRegion;
    public static int height;
    public static byte checksumA;
    public static byte curDir;
    public static int[][] candidateMoves;
    public static byte[] lineBuffer;
    public static int[] cellTimers;
    public static int[] cellLimits;
    public static byte[] bytes1;
    public static byte entityType;
    public static Clock clock;
    public static boolean isFullscreen;
    public static boolean exitFlag;
    public static boolean isLoaded;
    public static boolean initialized;
    public static long dirtyMask;
    public static byte[] buf;
    public static byte continueState;
    public static byte activeCard;
    public static byte endFlag;
    public static PlayerState player;
    public static byte currentPlayer;
    public static long bestTimeMs;
    public static boolean awaitingInput;
    public static boolean autoPlay;
    public static boolean isBlinking;
    public static int blinkTimer;
    public static int blinkPeriod;
    public static int blinkPhase;
    public static boolean isDead;
    public static boolean isFull;
    public static int comboMax;
    public static String defaultLabel;
    public static String defaultName;
    public static boolean isConnected;
    private static boolean hasSound;
    public static boolean hasSkin;

    public static final void drawTitleFrame() {
        Graphics graphics = AppTHQpuqu.graphics;
        AppTHQpuqu.drawPackedRect(863299960839L, 0, 0);
        AppTHQpuqu.drawGradient(0xA11717, 0xBF1C1C, 2, screenHeight - 2);
        AppTHQpuqu.drawHorizontalLine(graphics, 0, 3, screenWidth, 0xE02121);
        AppTHQpuqu.drawHorizontalLine(graphics, 2, 3, 4, 0xE44242);
        AppTHQpuqu.drawHorizontalLine(graphics, screenWidth - 5, 3, screenWidth - 3, 0xE44242);
        AppTHQpuqu.drawHorizontalLine(graphics, 0, 0, screenWidth, 0x96B0B2);
        AppTHQpuqu.drawHorizontalLine(graphics, 0, 1, screenWidth, 0x465050);
        AppTHQpuqu.drawHorizontalLine(graphics, 1, 0, 3, 0xFFFFFF);
        AppTHQpuqu.drawHorizontalLine(graphics, screenWidth - 4, 0, screenWidth - 2, 0xFFFFFF);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawStatusBlock() {
        if (!isBlinking) {
            AppTHQpuqu.drawTitleFrame();
        }
        if (!AppTHQpuqu.isPlaying2()) {
            String string = AppTHQpuqu.getTitleText2();
            String string2 = AppTHQpuqu.getSubtitleText();
            // Two nested rects stay pushed while the title is drawn. The second pop closes the
            // outer one after the subtitle.
            AppTHQpuqu.drawPackedRect(837530157069L, 0, 0);
            AppTHQpuqu.drawPackedRect(1408212407615500L, 0, 0);
            AppTHQpuqu.drawText(8, string, 6);
            AppTHQpuqu.popTranslate();
            AppTHQpuqu.drawPackedRect(24770635474665484L, 0, 0);
            AppTHQpuqu.drawText(8, string2, 10);
            AppTHQpuqu.popTranslate();
            AppTHQpuqu.popTranslate();
        }
    }

    public static final void drawInfoPanel(String string) {
        AppTHQpuqu.drawPackedRect(10133511485259788L, 0, 0);
        AppTHQpuqu.drawText(8, string, 3);
        AppTHQpuqu.popTranslate();
        AppTHQpuqu.drawPackedRect(18296337345609736L, 0, 0);
        int n = AppTHQpuqu.counters[1];
        int n2 = AppTHQpuqu.counters[0];
        // A zero total would divide by zero below, so the bar is drawn full instead.
        if (n2 == 0) {
            n = 1;
            n2 = 1;
        }
        // Bar width is one eighth of the screen plus seven eighths scaled by
        // counters[1]/counters[0]. For example, width 160 at 1 of 2 gives 20 + 140 / 2 = 90; at 2
        // of 2 it gives 160; at 0 it gives 20.
        Graphics graphics = AppTHQpuqu.graphics;
        // width of the filled part of the progress bar
        int n4 = (screenWidth >> 3) + (screenWidth * n * 7 >> 3) / n2;
        AppTHQpuqu.drawHighlightBox(0, false);
        AppTHQpuqu.fillRectangle(graphics, 1, 1, screenWidth - 3, screenHeight - 3, 3355443);
        AppTHQpuqu.drawVerticalLine(graphics, 1, 1, screenHeight - 2, 4473924);
        AppTHQpuqu.drawVerticalLine(graphics, screenWidth - 2, 1, screenHeight - 2, 4473924);
        AppTHQpuqu.drawHorizontalLine(graphics, 2, screenHeight - 2, screenWidth - 3, 4473924);
        AppTHQpuqu.drawVerticalLine(graphics, 1, 2, 3, 3355443);
        AppTHQpuqu.drawVerticalLine(graphics, screenWidth - 2, 2, 3, 3355443);
        AppTHQpuqu.fillRectangle(graphics, 2, 2, screenWidth - 4, 2, 2236962);
        AppTHQpuqu.drawVerticalLine(graphics, 1, 1, screenHeight - 3, 1162222);
        AppTHQpuqu.drawVerticalLine(graphics, n4 - 1, 1, screenHeight - 3, 1162222);
        AppTHQpuqu.drawHorizontalLine(graphics, 1, screenHeight - 2, n4 - 1, 1162222);
        AppTHQpuqu.drawHorizontalLine(graphics, 2, 1, n4 - 2, 1136025);
        AppTHQpuqu.drawHorizontalLine(graphics, 2, 4, n4 - 2, 21896);
        AppTHQpuqu.drawHorizontalLine(graphics, 2, 5, n4 - 2, 1149115);
        AppTHQpuqu.fillRectangle(graphics, 2, 2, n4 - 3, 2, 2241382);
        AppTHQpuqu.drawVerticalLine(graphics, 1, 2, 3, 1136025);
        AppTHQpuqu.drawVerticalLine(graphics, n4 - 1, 2, 3, 1136025);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawStatusPair(boolean bl) {
        boolean bl2 = AppTHQpuqu.readTileValue(AppTHQpuqu.cardRow(activeCard), AppTHQpuqu.getCurrentValue(), 2) != 0;
        // Thresholds differ: the main screen needs more than 400 of remaining time, the icons 150
        // or more, or an unblocked move.
        if (AppTHQpuqu.getRemainingTime() > 400) {
            AppTHQpuqu.drawMainScreen(bl, true, bl2, false);
        }
        if (AppTHQpuqu.getRemainingTime() >= 150 || !AppTHQpuqu.isMoveBlocked()) {
            AppTHQpuqu.drawStateIcon(bl2, true);
            // The second icon and text appear only when column 3 of the card's tile row is not
            // negative.
            if (AppTHQpuqu.readTileValue(AppTHQpuqu.cardRow(activeCard), AppTHQpuqu.getCurrentValue(), 3) >= 0) {
                AppTHQpuqu.drawStateIcon(!bl2, false);
            }
            AppTHQpuqu.drawStateText(bl2, true);
            if (AppTHQpuqu.readTileValue(AppTHQpuqu.cardRow(activeCard), AppTHQpuqu.getCurrentValue(), 3) >= 0) {
                AppTHQpuqu.drawStateText(!bl2, false);
            }
        }
    }

    public static final void drawMainScreen(boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        // Nothing is drawn when both flags are set.
        if (bl && bl4) {
            return;
        }
        String string = null;
        if (!bl) {
            string = AppTHQpuqu.getAppTitle();
            AppTHQpuqu.layoutText(bl4 ? 7881428204847235L : 5911060419051570L, 0, 0, string, true, true);
        }
        Graphics graphics = AppTHQpuqu.graphics;
        if (bl4) {
            string = AppTHQpuqu.getAppTitle();
            if (AppTHQpuqu.isTextTruncated()) {
                AppTHQpuqu.setClip(-8, -9, 16, 18);
            } else {
                AppTHQpuqu.drawPackedRect(5629589737439385L, 0, 0);
            }
        } else {
            AppTHQpuqu.drawPackedRect(4503655471382592L, 0, 0);
        }
        // Two boxes, one inset 5 pixels horizontally and one vertically, leave the corners open.
        // The four drawFrameAt calls below fill them.
        AppTHQpuqu.drawBox(5, 0, screenWidth - 10, screenHeight, 0xFFFFFF, 2234151, (byte) 3);
        AppTHQpuqu.drawBox(0, 5, screenWidth, screenHeight - 10, 0xFFFFFF, 2234151, (byte) 12);
        AppTHQpuqu.drawFrameAt(graphics, 61, 0, 0, 0);
        AppTHQpuqu.drawFrameAt(graphics, 61, 0, screenHeight - 5, 1);
        AppTHQpuqu.drawFrameAt(graphics, 61, screenWidth - 5, screenHeight - 5, 2);
        AppTHQpuqu.drawFrameAt(graphics, 61, screenWidth - 5, 0, 3);
        AppTHQpuqu.popTranslate();
        Layer layer = AppTHQpuqu.findLayer();
        AppTHQpuqu.syncMode();
        if (!bl) {
            if (!AppTHQpuqu.isTextTruncated() && layer != null) {
                AppTHQpuqu.drawPackedRect(bl4 ? 7881428204847235L : 5911060419051570L, 0, 0);
                layer.draw(AppTHQpuqu.graphics, 0, 0);
                AppTHQpuqu.popTranslate();
            } else {
                AppTHQpuqu.setClip(0, 0, 0, 0);
                AppTHQpuqu.drawText(AppTHQpuqu.graphics, 0, 0, screenWidth, screenHeight, string, 0, 0, 3);
                AppTHQpuqu.popTranslate();
            }
            if (bl2) {
                AppTHQpuqu.drawPackedRect(bl3 ? 8444575719227400L : 39406823157399560L, 0, 0);
                AppTHQpuqu.drawFrameAt(graphics, 60, 0, 0, bl3 ? 0 : 1);
                AppTHQpuqu.popTranslate();
            }
        } else {
            AppTHQpuqu.resetMode();
        }
        if (!AppTHQpuqu.isTextTruncated() && layer != null) {
            if (Layer.isVisible()) {
                AppTHQpuqu.drawPackedRect(bl4 ? 23925488984850435L : 23925441740210179L, 0, 0);
                AppTHQpuqu.drawFrameAt(graphics, 63, 0, 0, 0);
                AppTHQpuqu.popTranslate();
            }
            // When Layer.enabled is false, the second marker and its popTranslate are skipped,
            // which matches its own drawPackedRect being skipped.
            if (!Layer.enabled) {
                return;
            }
            AppTHQpuqu.drawPackedRect(bl4 ? 23926073100402691L : 23925677963411459L, 0, 0);
            AppTHQpuqu.drawFrameAt(graphics, 63, 0, 0, 2);
            AppTHQpuqu.popTranslate();
        }
    }

    private static final void drawStateIcon(boolean bl, boolean bl2) {
        AppTHQpuqu.drawPackedRect(bl ? 3659539771883562L : 35466212140187690L, 0, 0);
        AppTHQpuqu.renderPanel(bl2);
        AppTHQpuqu.popTranslate();
    }

    private static final void drawStateText(boolean bl, boolean bl2) {
        AppTHQpuqu.drawPackedRect(bl ? 563495418069016L : 32370167786373144L, 0, 0);
        AppTHQpuqu.drawText(graphics, 0, 0, screenWidth, screenHeight, AppTHQpuqu.getStatusText(bl2), 8, 8, 1 | 0x10);
        AppTHQpuqu.popTranslate();
    }

    public static final int getMenuOffset() {
        int n = AppTHQpuqu.getCellPixel(player.position, false);
        // Returns -52 when the player's cell pixel is below 104, else 52.
        return 52 * (n < 104 ? -1 : 1);
    }

    public static void handleNavigation() {
        boolean bl2 = AppTHQpuqu.bitPosition == 45;
        int n2 = AppTHQpuqu.getStateLimit();
        int stateValue = AppTHQpuqu.getStateValue();
        int n = bl2 ? AppTHQpuqu.moveIndexByArrows(stateValue, n2, false) : AppTHQpuqu.moveIndexByKeys(stateValue, n2, false);
        if (stateValue != n) {
            boolean bl3;
            if (n2 == 2) {
                bl3 = n == 0;
            } else {
                // True when the move went backward, counting wrap-around. With limit 5, 4 -> 0
                // counts as forward and 0 -> 4 as backward. With only two values, landing on 0
                // counts as backward.
                bl3 = !(stateValue <= n && (stateValue != 0 || n != n2 - 1) || n == 0 && stateValue == n2 - 1);
            }
            AppTHQpuqu.markRedraw(true);
            // Under key input, reaching getMaxPartySize keeps the earlier blinkPeriod rather than
            // restarting it.
            boolean bl5 = !bl2 && AppTHQpuqu.getStateValue() == AppTHQpuqu.getMaxPartySize();
            if (bl2) {
                // Direction bits read later through hasFlagBit: arrow input sets 8 or 2, key input
                // sets 1 or 4.
                AppTHQpuqu.setMenuMode(bl3 ? 8 : 2, bl5);
            } else {
                AppTHQpuqu.setMenuMode(bl3 ? 1 : 4, bl5);
            }
            // A limit of 0 sets the value directly; otherwise it goes through storeStateValue.
            if (AppTHQpuqu.getLimit() == 0) {
                AppTHQpuqu.setStateValue(n);
                return;
            }
            AppTHQpuqu.storeStateValue(n);
        }
    }

    public static final boolean updateSelectionState() {
        int n;
        // blinkTimer holds the value recorded by the last setMenuMode, so this only fires once per
        // change. setMenuMode records the new value again.
        if ((n = AppTHQpuqu.getStateValue()) != blinkTimer) {
            int n3;
            boolean bl;
            if ((n3 = AppTHQpuqu.getStateLimit()) == 2) {
                bl = n == 0;
            } else {
                bl = !(blinkTimer <= n && (blinkTimer != 0 || n != n3 - 1) || n == 0 && blinkTimer == n3 - 1);
            }
            AppTHQpuqu.setMenuMode(bl ? 1 : 4, isDead || AppTHQpuqu.getStateValue() >= AppTHQpuqu.getMaxPartySize() - 1);
            // isDead is a one-shot request to keep blinkPeriod. It is cleared after its first use.
            isDead = false;
            return true;
        }
        return false;
    }

    /**
     * Stores the direction bits and the current value. When bl is false it restarts blinkPeriod
     * from the current frame time.
     */
    public static final void setMenuMode(int n, boolean bl) {
        blinkPhase = n;
        blinkTimer = AppTHQpuqu.getStateValue();
        if (!bl) {
            blinkPeriod = AppTHQpuqu.getFrameTime();
        }
    }

    public static final boolean hasFlagBit(int n) {
        if ((blinkPhase & n) != 0) return true;
        return false;
    }

    public static final void showPrompt(String string, boolean bl) {
        AppTHQpuqu.toggleMenu(bl);
        AppTHQpuqu.drawMessage(string);
        AppTHQpuqu.drawStatusBlock();
    }

    public static boolean isUnlocked() {
        // Autoplay locks the interactive parts drawn by the refresh and prompt methods.
        if (AppTHQpuqu.autoPlay) return false;
        return true;
    }

    public static final int getMaxValue() {
        return Integer.MAX_VALUE;
    }

    public static final void refreshMenuA() {
        AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isReady2()) {
            AppTHQpuqu.showPrompt(AppTHQpuqu.getString(13), false);
        }
        if (!AppTHQpuqu.isUnlocked()) return;
        AppTHQpuqu.drawInventory();
    }

    public static final void refreshMenuB() {
        if (AppTHQpuqu.isReady2()) {
            AppTHQpuqu.showPrompt(null, false);
        }
        if (!AppTHQpuqu.isUnlocked()) return;
        AppTHQpuqu.drawSlots();
    }

    public static final void updatePrompt(String string, boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        boolean bl5 = AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isReady2()) {
            if (bl) {
                AppTHQpuqu.drawGameScreen(true);
            } else {
                AppTHQpuqu.showPrompt(string, bl4);
            }
        }
        // The list is drawn when the selection changed or the screen is ready, and either there
        // are no cards outside autoplay or bit 4 of the active mask is set.
        if ((bl5 || AppTHQpuqu.isReady2()) && (!AppTHQpuqu.autoPlay && !AppTHQpuqu.hasCards() || (AppTHQpuqu.getActiveMask() & 4) != 0)) {
            AppTHQpuqu.drawList(bl3, bl2);
        }
    }

    public static final void showLabelPair(String string, String string2, boolean bl, boolean bl2) {
        AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isReady2()) {
            if (bl) {
                AppTHQpuqu.drawHudTop(true);
                AppTHQpuqu.drawMessage(string);
            } else {
                AppTHQpuqu.showPrompt(string, bl2);
            }
            if (AppTHQpuqu.isUnlocked()) {
                AppTHQpuqu.drawDialog(string2, true);
                AppTHQpuqu.renderFrame(true);
            }
            AppTHQpuqu.drawStatusBlock();
        }
    }

    public static final void showPromptOrMessage(String string, boolean bl, boolean bl2) {
        if (bl) {
            AppTHQpuqu.drawGameScreen(true);
            return;
        }
        AppTHQpuqu.showPrompt(string, bl2);
    }

    public static final void showItemAction(String string, boolean bl, byte by, boolean bl2, int n, boolean bl3) {
        if (AppTHQpuqu.canContinue()) {
            if (bl) {
                AppTHQpuqu.drawGameScreen(true);
            } else {
                AppTHQpuqu.showPrompt(string, bl3);
            }
        }
        if (AppTHQpuqu.isUnlocked() && AppTHQpuqu.isReady2()) {
            AppTHQpuqu.showNotice(AppTHQpuqu.getAppTitle(), by, bl2, n);
        }
    }

    public static final void showItemAction2(String string, String string2, boolean bl, boolean bl2, byte by, boolean bl3) {
        if (AppTHQpuqu.canContinue()) {
            if (bl) {
                AppTHQpuqu.drawGameScreen(true);
            } else {
                AppTHQpuqu.showPrompt(string, bl3);
            }
        }
        if (!AppTHQpuqu.hasCards() && AppTHQpuqu.isReady2()) {
            // A null second string falls back to the app title.
            if (string2 != null) {
                AppTHQpuqu.showNotice(string2, by, bl2, 0);
                return;
            }
            AppTHQpuqu.showNotice(AppTHQpuqu.getAppTitle(), by, bl2, 0);
        }
    }

    public static final void renderScreenLayer(String string, boolean bl, boolean bl2, boolean bl3) {
        // isFull is set only for the duration of this drawing.
        isFull = true;
        if (bl) {
            if (AppTHQpuqu.canContinue()) {
                if (bl2) {
                    AppTHQpuqu.drawGameScreen(true);
                } else {
                    AppTHQpuqu.showPrompt(null, bl3);
                }
                AppTHQpuqu.setComboLevel(AppTHQpuqu.getRemainingTime() > 150 ? 1 : 0);
            }
        } else {
            // Without a prompt, the screen is cleared to black before the panel.
            AppTHQpuqu.graphics.setColor(0);
            AppTHQpuqu.fillRect(graphics, 0, 0, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight);
        }
        AppTHQpuqu.drawInfoPanel(string);
        isFull = false;
    }

    public static final void setComboLevel(int n) {
        // A redraw is requested only on the 0 -> 1 transition.
        if (comboMax == 0 && n == 1) {
            AppTHQpuqu.markRedraw(true);
        }
        comboMax = n;
        AppTHQpuqu.fillPattern(62, n, 0);
    }

    public static final void showResult(boolean bl, boolean bl2) {
        AppTHQpuqu.showPrompt(null, bl2);
        // Strictly above 150 here, so at exactly 150 with the move blocked the combo level is 0
        // while drawStatusPair still draws the icons.
        boolean bl3 = AppTHQpuqu.getRemainingTime() > 150 || !AppTHQpuqu.isMoveBlocked();
        int n = bl3 ? 1 : 0;
        AppTHQpuqu.setComboLevel(n);
        AppTHQpuqu.drawStatusPair(bl);
        AppTHQpuqu.drawStatusBlock();
    }

    public static final void drawGameScreen(boolean bl) {
        AppTHQpuqu.drawHudTop(true);
        AppTHQpuqu.prepareScreen(bl);
        // Particle layer 0 draws beneath the floating labels and layer 1 above them.
        Particle.removeLayer(0);
        frameTicks = 0;
        Graphics graphics2 = AppTHQpuqu.graphics;
        AppTHQpuqu.drawPackedRect(5629748651229320L, 0, 0);
        int n6 = AppTHQpuqu.clock.time;
        maxRight = 0;
        for (int n = 0; n < labelCount; n++) {
            int[] nArray = labelInfo[n];
            if (n6 != lastClock) {
                // Label y is fixed point with 12 fraction bits, so each clock change lifts the
                // label by 8192 >> 12 = 2 pixels. It moves at most once per frame, because
                // lastClock is only updated after the loop.
                nArray[4] -= 8192;
            }
            int n9 = nArray[4] >> 12;
            // maxRight is taken before the expiry test, so a label expiring this frame still
            // counts toward it.
            if (nArray[5] == 0) {
                maxRight = AppTHQpuqu.max(maxRight, n9 + AppTHQpuqu.getLineHeight(nArray[2]));
            }
            // A label stays while clock minus its start is within its lifetime and its top is not
            // above the panel. Otherwise it is removed right here.
            if (n6 - nArray[0] <= nArray[1] && n9 >= 0) {
                int n8 = nArray[2];
                int n10 = AppTHQpuqu.measureText(n8, labels[n]);
                AppTHQpuqu.drawText(graphics2, nArray[3] - (n10 >> 1), n9, screenWidth, screenHeight, labels[n], n8, n8, 0x10 | (n10 >= screenWidth - 2 ? 1 : 4));
            } else {
                // expired label: move the last one into its slot
                int n19 = n;
                labelCount--;
                boolean moved;
                if (labelCount > n19) {
                    labels[n19] = labels[labelCount];
                    for (int k = 0; k < 6; k++) {
                        labelInfo[n19][k] = labelInfo[labelCount][k];
                    }
                    labelInfo[labelCount][1] = 0;
                    labelInfo[labelCount][0] = 0;
                    moved = true;
                } else {
                    moved = false;
                }
                if (moved) {
                    n--;
                }
            }
        }
        lastClock = n6;
        AppTHQpuqu.popTranslate();
        Particle.removeLayer(1);
        if (AppTHQpuqu.hasCards() && AppTHQpuqu.isMenuScreen()) {
            AppTHQpuqu.setComboLevel(1);
            AppTHQpuqu.drawMainScreen(true, false, false, true);
        }
        AppTHQpuqu.drawStatusBlock();
    }

    public static final void drawHudTop(boolean bl) {
        // Pattern frame 2 while checksumA is set, 1 within 300 ticks of height, else 0.
        // bitPosition 19 or 81 forces 0.
        int n2 = checksumA == 0 ? (AppTHQpuqu.clock.time - height <= 300 ? 1 : 0) : 2;
        if (AppTHQpuqu.bitPosition == 19 || AppTHQpuqu.bitPosition == 81) {
            n2 = 0;
        }
        if (bl) {
            AppTHQpuqu.pushTranslate(0, 0, 176, 214, 0, 0);
            AppTHQpuqu.fillPattern(36, n2, 0);
            AppTHQpuqu.popTranslate();
        }
        AppTHQpuqu.drawPackedRect(837530157062L, 0, 0);
        AppTHQpuqu.fillPattern(36, n2, -16);
        AppTHQpuqu.popTranslate();
    }

    public static String getAnimLabel() {
        // Variant 0 maps to string 134, 1 to 133, and any other value to 132.
        return AppTHQpuqu.getString(menuVariant == 0 ? 134 : menuVariant == 1 ? 133 : 132);
    }

    public static final void loadGameLink() {
        String string;
        // The comparison is case-sensitive, so only the exact text TRUE enables the link.
        // defaultName stays null if GameUrl- for this key is absent.
        if ((string = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(string)) {
            isConnected = true;
            String string3 = AppTHQpuqu.getMessage();
            defaultName = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(string3).toString());
            String string5;
            if ((string5 = instance.getAppProperty(new StringBuffer().append("GameLinkName-").append(string3).toString())) != null) {
                // Only the link name goes through escape decoding; the URL is used as read.
                defaultLabel = AppTHQpuqu.decodeUnicodeEscapes(string5);
            }
            return;
        }
        isConnected = false;
    }

    public static boolean isGameLinkEnabled() {
        return isConnected;
    }

    public final void openGameLink() {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served. buildInfoText picks its message from this. Any exception leaves hasSound
            // unchanged.
            hasSound = platformRequest(defaultName);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static void runPendingAction() {
        AppTHQpuqu.queueEnd();
    }

    public final void flushQueue() {
        AppTHQpuqu.drainEvents();
    }

    public static String buildInfoText() {
        AppTHQpuqu.formatStringText(null);
        if (hasSound) {
            textBuffer.append(AppTHQpuqu.getString(612));
        } else {
            textBuffer.append(AppTHQpuqu.getString(611));
        }
        // Placeholder 0 is filled with the link URL.
        AppTHQpuqu.replacePlaceholder(textBuffer, 0, defaultName);
        return textBuffer.toString();
    }

    public static boolean isSupported() {
        return true;
    }

    public static void releaseResources() {
        AppTHQpuqu.shutdown();
    }

    public static final boolean isDisabledA() {
        return false;
    }

    public static final boolean isDisabledB() {
        return false;
    }

    public static final int getItemValue(boolean bl) {
        if (AppTHQpuqu.isStateSixteen()) {
            return AppTHQpuqu.computeBlockingScore();
        }
        if (bl) return 0;
        return 73;
    }

    public static final int computeWidthHint(int n) {
        if (!AppTHQpuqu.isStateSixteen()) return 0;
        return AppTHQpuqu.computeScoreDelta(n) + 3;
    }

    public static final int scaleH(int n) {
        return n;
    }

    public static final int scaleI(int n) {
        return n;
    }

    public static final int getFrameOffset(int n) {
        return AppTHQpuqu.countFrom(AppTHQpuqu.getMaxPartySize());
    }

    public static final int scaleK(int n) {
        return n;
    }

    public static final int getCurrentState() {
        return AppTHQpuqu.getStateValue();
    }

    public static final int getStateAt(int n) {
        return AppTHQpuqu.getStateBase(n);
    }

    public static final String getStateNameAt(int n) {
        return AppTHQpuqu.getStateName(n);
    }

    public static void resetPendingKey() {
        AppTHQpuqu.setPendingKey(78);
    }

    public static void clearPendingKey() {
        AppTHQpuqu.setPendingKey(78);
    }

    public static final void prepareScreen(boolean bl) {
        AppTHQpuqu.renderPending();
        AppTHQpuqu.drawSpellGrid(true, false);
        AppTHQpuqu.drawCursorLayer();
        AppTHQpuqu.drawSpellSlot();
        AppTHQpuqu.drawBottomButtons(bl);
        // Drawing layers 3 and 4 also ends the wait for input.
        if (Settings.enabled) {
            AppTHQpuqu.drawLayer(3);
            AppTHQpuqu.drawLayer(4);
            awaitingInput = false;
        }
        if (!exitFlag) return;
        AppTHQpuqu.drawPackedRect(5629748651229320L, 0, 0);
        AppTHQpuqu.drawText(8, AppTHQpuqu.getString(2), 3);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawCorners() {
        Graphics graphics = AppTHQpuqu.graphics;
        AppTHQpuqu.drawDivider(17, 196, 142);
        AppTHQpuqu.drawPackedRect(4785315131555981L, 0, 0);
        graphics.setColor(0);
        AppTHQpuqu.fillRect(graphics, 0, 0, 6, 6);
        AppTHQpuqu.fillRect(graphics, 0, screenHeight - 2, 6, 6);
        AppTHQpuqu.fillRect(graphics, screenWidth - 6, 0, 6, 6);
        AppTHQpuqu.fillRect(graphics, screenWidth - 3, screenHeight - 2, 6, 6);
        AppTHQpuqu.drawPanelFrame((byte) 1, true, -1);
        AppTHQpuqu.popTranslate();
        AppTHQpuqu.drawPackedRect(5629748651229320L, 0, 0);
        AppTHQpuqu.graphics.setColor(0);
        AppTHQpuqu.fillRect(AppTHQpuqu.graphics, 0, 0, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight);
        graphics.setColor(4666935);
        // 8x8 grid with 17-pixel cells
        int n = 8;
        // Lines fall at n * 17 - 1 for n from 7 down to 0, that is 118 down to -1. 136 is 8 * 17.
        while (--n >= 0) {
            AppTHQpuqu.drawHorizontalSpan(graphics, 0, n * 17 - 1, 136);
            AppTHQpuqu.drawVerticalSpan(graphics, n * 17 - 1, 0, 136);
        }
        AppTHQpuqu.popTranslate();
    }

    public static final void drawCursorLayer() {
        // Returns before drawPackedRect, so no popTranslate is owed on this path.
        if (checksumA != 0 && selectedSlot == -1) return;
        AppTHQpuqu.drawPackedRect(11534544L, 0, 0);
        AppTHQpuqu.updateCursorAnim();
        int n2 = 17 + (int) (cursorKey >> 32);
        int n3 = 56 + (int) cursorKey;
        if (AppTHQpuqu.clock.time - hintCount <= 100 && AppTHQpuqu.bitPosition == 60) {
            // pressRegion bits give +1 for 2 and -1 for 8 horizontally, and +1 for 4 and -1 for 1
            // vertically. These match the arrow bits drawn below. Horizontal takes precedence.
            int n6 = ((pressRegion & 2) == 0 ? 0 : 1) + ((pressRegion & 8) == 0 ? 0 : -1);
            if (n6 != 0) {
                // Arithmetic shift rounds down, so the nudge is 17 >> 3 = 2 pixels one way and -17
                // >> 3 = -3 the other.
                n2 += n6 * 17 >> 3;
            } else {
                int n4 = ((pressRegion & 4) == 0 ? 0 : 1) + ((pressRegion & 1) == 0 ? 0 : -1);
                if (n4 != 0) {
                    n3 += n4 * 17 >> 3;
                }
            }
        }
        boolean bl2 = checksumA == 0;
        boolean bl3 = !isLoaded && !isFullscreen;
        int n7 = 2;
        int n8 = AppTHQpuqu.clock.time - height;
        if (!bl2 || n8 > 300) {
            // While checksumA is 0, the frame border shrinks from 4 to 2 between 300 and 600 ticks
            // after height. For example, at 450 it is 2 + (150 << 1) / 300 = 3. Before 300 ticks
            // nothing is drawn.
            if (bl2 && 300 < n8 && n8 <= 600) {
                n7 = 2 + (600 - n8 << 1) / 300;
            }
            if (!bl2 || AppTHQpuqu.bitPosition != 61) {
                // The frame box starts n7 - 1 pixels before the cell and is 16 + 2 * n7 wide, so
                // it surrounds a 16-pixel cell.
                int n9 = n2 - n7 + 1;
                int n = n3 - n7 + 1;
                AppTHQpuqu.pushTranslate(n9, n, 16 + (n7 << 1), 16 + (n7 << 1), n9, n);
                AppTHQpuqu.drawFrame(0, 0, screenWidth, screenHeight, bl3 ? (bl2 ? (byte) 0 : (byte) 1) : (byte) 2);
                AppTHQpuqu.popTranslate();
            }
            if (selectedSlot != -1) {
                int n10 = cursorCell >> 3;
                int n11 = cursorCell & 7;
                int n13 = AppTHQpuqu.sinScaled(AppTHQpuqu.clock.time >> 1, 1);
                if (bl2) {
                    // Arrows are offered only toward cells inside the 8x8 board: 1 above, 4 below,
                    // 2 right, 8 left.
                    if (n10 > 0) {
                        AppTHQpuqu.drawCursor(1, n2, n3, bl2, bl3, n13);
                    }
                    if (n10 < 7) {
                        AppTHQpuqu.drawCursor(4, n2, n3, bl2, bl3, n13);
                    }
                    if (n11 < 7) {
                        AppTHQpuqu.drawCursor(2, n2, n3, bl2, bl3, n13);
                    }
                    if (n11 > 0) {
                        AppTHQpuqu.drawCursor(8, n2, n3, bl2, bl3, n13);
                    }
                } else {
                    int n12;
                    if ((n12 = AppTHQpuqu.getCurrentPlayer()) >= 0) {
                        AppTHQpuqu.drawCursor(candidateMoves[n12][2], n2, n3, bl2, bl3, n13);
                    }
                }
            }
        }
        AppTHQpuqu.popTranslate();
    }

}
