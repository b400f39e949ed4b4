import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {

    public static AppTHQpuqu instance;
    public static Store clock;

    // Layout
    public static int screenWidth;
    public static int screenHeight;
    public static int currentPage;

    public static int[] barValues;
    public static final int[] bitMasks = new int[16];
    public static boolean isBlinking;
    public static boolean hasExtendedBlock;
    public static int bonus;

    private static Graphics[] cachedGraphics;

    public static int frame;
    public static boolean isDirty;
    public static boolean demoMode;
    public static boolean compressedState;
    public static boolean helpShown;
    public static boolean hasBonus;
    public static boolean actionActive;
    public static boolean busy3;
    public static boolean canMove;
    public static boolean canRedo;
    public static boolean redrawPending;
    public static boolean layoutPending;
    public static boolean canUndo2;

    public static volatile int busyFlag;

    public static int frameIndex;
    public static int frameNo;

    private static int lastClockValue;

    public static int itemCount;
    public static int[] itemIds;
    public static int[] activeQueue;
    // Per state: bit n set means slot n belongs to that state
    private static long[] timestamps;

    public static byte[][] mapTiles;
    public static short[][] shortTable;

    public static int lastPageIndex;
    public static int lastCursorPos;
    private static byte[] buffer;
    private static long lastTimestamp;
    public static Actor player;
    public static Actor opponent;
    public static int attunementCount;
    public static int ammo2;
    public static int checksumValue;
    public static int cameraX3;
    public static int stateFlags;
    public static int labelTop;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static int scrollSpeed;
    public static int pageCount;
    public static long sessionTime;
    public static byte[] extraBytes;
    public static byte[] stateBytes;
    public static final int[] pageOffsets;
    public static int[] cellTimers;

    //--------------------------------------------------
    // Strings
    //--------------------------------------------------
    private static int[] sentinels = { -1, -1, -1 };
    public static final String[] strings = new String[616];
    public static StringBuffer labelBuffer;
    public static StringBuffer textBuffer;

    public static final StringBuffer intToBuffer(int id) {
        // Shares textBuffer with the format methods, so the returned buffer is valid only until
        // the next such call.
        textBuffer.setLength(0);
        textBuffer.append(id);
        return textBuffer;
    }


    /* Overwrites the label buffer with the given string */
    public static final StringBuffer stringToBuffer(String what) {
        labelBuffer.setLength(0);
        // A null string leaves the label buffer empty.
        if (what != null) {
            labelBuffer.append(what);
        }
        return labelBuffer;
    }

    public static final StringBuffer formatIntText(int id) {
        return formatStringText(getString(id));
    }

    public static final StringBuffer formatStringText(String str) {
        textBuffer.setLength(0);
        if (str != null) {
            textBuffer.append(str);
        }
        return textBuffer;
    }

    public static final void appendLabel(StringBuffer sb, int id) {
        sb.append(getString(id));
    }


    public static final void appendLabelNumber(StringBuffer sb, int id, int v) {
        replacePlaceholder(sb, id, Integer.toString(v));
    }

    //--------------------------------------------------
    // Keys
    //--------------------------------------------------

    public static int getDirectionMask(boolean z, boolean up, boolean down, boolean left, boolean right) {
        // Only one direction is reported, checked in the order up, down, left, right; the result
        // bits are 1 up, 2 right, 4 down, 8 left.
        if (up && isUpPressed(z)) {
            return 1;
        }
        if (down && isDownPressed(z)) {
            return 4;
        }
        if (left && isLeftPressed(z)) {
            return 8;
        }
        if (right && isRightPressed(z)) {
            return 2;
        }
        return 0;
    }

    public static boolean isDownPressed(boolean z) {
        // 6 matches Canvas.DOWN and 56 the 8 key.
        if (!isActionDown(6) && !isKeyDown(56)) {
            return false;
        }
        return true;
    }

    public static boolean isUpPressed(boolean z) {
        // 1 matches Canvas.UP and 50 the 2 key.
        if (!isActionDown(1) && !isKeyDown(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftPressed(boolean z) {
        // 2 matches Canvas.LEFT and 52 the 4 key.
        if (!isActionDown(2) && !isKeyDown(52)) {
            return false;
        }
        return true;
    }

    public static boolean isRightPressed(boolean z) {
        // 5 matches Canvas.RIGHT and 54 the 6 key.
        if (!isActionDown(5) && !isKeyDown(54)) {
            return false;
        }
        return true;
    }

    public static boolean isFirePressed() {
        // 8 matches Canvas.FIRE and 53 the 5 key.
        if (!isActionDown(8) && !isKeyDown(53)) {
            return false;
        }
        return true;
    }

    public static int getPressedDirection() {
        return getDirectionMask(false, true, true, true, true);
    }

    public static boolean isFireKey(int key) {
        if (getGameAction(key) != 8 && key != 53) {
            return false;
        }
        return true;
    }

    public static boolean alwaysEnabled() {
        return true;
    }

    public static boolean alwaysAllowed() {
        return true;
    }

    public static boolean alwaysAvailable() {
        return true;
    }

    //--------------------------------------------------
    // Sound and vibration
    //--------------------------------------------------

    public static void playFirstSound() {
        playSound(0, 100, 1000);
    }

    public static void playSecondSound() {
        playSound(1, 100, 1000);
    }

    public static void playThirdSound() {
        playSound(2, 100, 1000);
    }

    public static void playFourthSound() {
        playSound(3, 100, 1000);
    }

    public static void playFifthSound() {
        playSound(4, 100, 1000);
    }

    public static int cameraX2;
    private static int cameraY;
    public static int score2;
    public static int exp;

    private static int activeCount2;
    public static byte buttonUp;
    public static byte activeCard;

    private static long dirtyMask;
    public static long cursorKey;

    public static int[][] cellTable;
    public static int[] elementSizes;

    //--------------------------------------------------
    // Data
    //--------------------------------------------------
    public final static Store cacheStore;
    public static int bitPosition;
    public static Layer activeLayer;
    private static int capacity;

    public static boolean dirtyFlagA;
    public static boolean dirtyFlagB;
    public static boolean dirtyFlagC;

    public static byte[] cellFlags;

    public final static MenuItem[] menuItems = new MenuItem[15];
    private static int[] animOffsets;
    private static int[] keyMap;

    public static Actor[] players;

    public static byte aiMode;

    public static byte[] axisStep;
    public static byte[] threatLevel;

    public static int[] axisPos;
    public static byte[][] axisTable;
    public static byte[][] tileData2;
    public static byte[] axisMax;
    public static byte[] axisMin;
    public static byte[] axisBase;

    public final String getLiveUrl() {
        return buildLiveUrlText();
    }

    public final String getLiveUrlCopy() {
        return buildLiveUrlText();
    }

    public final String buildLiveUrlText() {
        String url = getAppProperty("VF-Live-URL");
        if (url == null) {
            url = "N/A";
        }
        // platformRequest returning true means the MIDlet must exit before the request is served,
        // which selects string 612 over 611.
        int t = mustExitForRequest ? 612 : 611;
        formatIntText(t);
        // A copy is returned because textBuffer is overwritten by the next format call.
        replacePlaceholder(textBuffer, 0, url);
        return textBuffer.toString();
    }

    public static final void adjustActiveEntry() {
        // Sets bit 0 only, so the cast back to int loses nothing.
        player.flags = (int) setBit(player.flags, 0, true);
    }

    public static boolean mustExitForRequest;

    public final void openLiveUrl() {
        try {
            String url = getAppProperty("VF-Live-URL");
            if (url != null) {
                // Exceptions from platformRequest, such as an unsupported URL, leave the previous
                // result unchanged.
                mustExitForRequest = ((MIDlet) instance).platformRequest(url);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static final void loadDemoMode() {
        String s = instance.getAppProperty("Demo-Mode");
        // Only the exact text TRUE enables demo mode; surrounding spaces are trimmed but case must
        // match.
        demoMode = (s != null && "TRUE".equals(s.trim()));
    }

    public static boolean isDemoMode() {
        return isDemoEnabled();
    }

    public static final boolean isDemoEnabled() {
        return demoMode;
    }


    public final static void showDemoInfo() {
        if (isDemoEnabled()) {
            long rect = 11534544L;
            drawPackedRect(11534544L, 0, 0);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the text on half the screen
            // width.
            drawString(8, getString(613), screenWidth >> 1, 62, 17);
            popTranslate();
        }
    }

    public final String getVersionText() {
        return buildVersionText();
    }

    public final String getVersionTextCopy() {
        return buildVersionText();
    }

    public static String buildVersionText() {
        formatIntText(615);
        return textBuffer.toString();
    }

    public static String buildVersionDetail() {
        formatIntText(613);
        // Joins strings 613 and 614 with a double bar separator.
        textBuffer.append("||");
        textBuffer.append(getString(614));
        return textBuffer.toString();
    }

    public static void beginSession() {
        setAllLayers(!hasAnyLayer());
        busy3 = true;
        markRedraw(false);
    }

    public static void processKeyCommands() {
        int flags = getKeyMode();
        // Right adds 1 and left subtracts 1, so both held together cancel out to no change.
        int dir = ((flags & 0x02) != 0 ? 1 : 0)
                + ((flags & 0x08) != 0 ? -1 : 0);
        if (dir != 0
                && checkFlag(readStateValue()) == 39) {
            int slot = getLayerSpeed() + dir;
            // Only slots 0 to 4 are valid; a step past either end is ignored.
            if (0 <= slot && slot <= 4) {
                cancelKind1(slot);
                cancelKind2(slot);
                cancelKind0(slot);
                refreshAfterAction();
            }
        }
    }

    private final static void refreshAfterAction() {
        busy3 = true;
        setPendingKey(81);
        refreshScreens();
        markRedraw(false);
    }

    public final static void clearPromptFlag() {
        isDirty = false;
    }

    public final static void refreshScreens() {
        clearGameKeys();
        clearKeys();
    }

    public final static byte packByte(int a, int b, int c) {
        return (byte) (c << 6 | b << 4 | b << 2 | a);
    }

    /*
     * Counts the set bits of a mask
     */
    public static final int countBits(long mask) {
        int h = 0;
        // Tests all 64 bits; the loop ends when the shift moves the bit out and i becomes 0.
        for (long i = 1; i != 0; i <<= 1) {
            if ((mask & i) != 0) {
                h++;
            }
        }
        return h;
    }


    public static void saveRecordsFull() {
        startTransition(getActiveMask(), 16, false);
    }

    public static void saveRecordsMin() {
        startTransition(getActiveMask(), 1, false);
    }

    //--------------------------------------------------
    // Persistent session
    //--------------------------------------------------
    public static byte[] pairBytes;
    public static byte checksumA;
    public static int arValue;
    public static int apValue;

    public static final int writeState(byte[] data, int i) {
        final byte[] dst = data;
        // The layout is flag byte, game data, extended flag, 64 cell bytes, apValue, checksumA,
        // aiMode, 2 pair bytes, arValue, ammo2, save data, then checksumValue; readState must read
        // in exactly this order.
        dst[i++] = (byte) (compressedState ? 1 : 0);
        if (compressedState) {
            i = saveGame(dst, i);
            dst[i++] = (byte) (hasExtendedBlock ? 1 : 0);
            if (hasExtendedBlock) {
                for (int k = 0; k < 64; k++) {
                    dst[i++] = cellFlags[k];
                }
                i = writeInt(dst, i, apValue);
                dst[i++] = checksumA;
                dst[i++] = aiMode;
                for (int k = 0; k < 2; k++) {
                    dst[i++] = pairBytes[k];
                }
                i = writeInt(dst, i, arValue);
                i = writeInt(dst, i, ammo2);
                i = writeSaveData(dst, i);
                canUndo2 = true;
            } else {
                canUndo2 = false;
            }
        }
        // checksumValue is written last whether or not the compressed block is present.
        i = writeInt(dst, i, checksumValue);
        return i;
    }

    public static final int readState(byte[] src, int i) {
        compressedState = src[i++] == 1;
        // Moving is allowed only when no compressed block was stored.
        canMove = !compressedState;
        if (compressedState) {
            i = loadGame(src, i);
            canUndo2 = src[i++] == 1;
            if (canUndo2) {
                for (int k = 0; k < 64; k++) {
                    cellFlags[k] = src[i++];
                }
                // Big-endian, matching writeInt; the first byte needs no mask because its sign
                // bits are shifted out.
                apValue = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                checksumA = src[i++];
                aiMode = src[i++];
                for (int k = 0; k < 2; k++) {
                    pairBytes[k] = src[i++];
                }
                arValue = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                ammo2 = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                i = readSaveData(src, i);
            }
            checkAchievements();
        } else {
            clearCompressed();
        }
        checksumValue = src[i] << 24 | (src[i + 1] & 0xFF) << 16
                | (src[i + 2] & 0xFF) << 8
                | src[i + 3] & 0xFF;

        // Returns the index just past the data, so callers can chain further reads.
        return i + 4;
    }

    public final static void clearCompressed() {
        compressedState = false;
    }

    public static int lastTime;

    // Labels
    public static String[] labels;
    public static int[][] labelInfo;
    public static int labelCount;
    public static int textOffset;
    public static int cursorIndex;

    public static final void registerLabel(String s, int i, int j, int x, int y, boolean flag) {
        labels[labelCount] = s;
        labelInfo[labelCount][0] = clock.value;
        // Sign-extends the low 28 bits of i, dropping the top 4.
        labelInfo[labelCount][1] = i << 4 >> 4;
        labelInfo[labelCount][2] = j;
        // Half the text width, so x is taken as the label's centre.
        int width = (measureText(j, s) >> 1);
        int height = getLineHeight(j);

        // A label reaching 134 or further is given double height for a second line.
        if (x + width >= 134) {
            height <<= 1;
        }

        // Bounds the centre so the whole label stays between 0 and 136.
        labelInfo[labelCount][3] = clamp(x, width, 136 - width);

        // A label above the running text offset is pushed down to it, and the offset advances by
        // its height.
        if (y < textOffset) {
            y = textOffset;
            textOffset += height;
        }

        y = max(y, 8);
        // y is kept as fixed point with 12 fractional bits.
        y <<= 12;

        if (!flag) {
            // Labels without the flag are stacked: cursorIndex holds the next free y, with a 2
            // pixel gap; y = 20 and height 10 leave cursorIndex at 32 << 12.
            if (y >= cursorIndex) {
                cursorIndex = y + ((height + 2) << 12);
            } else {
                y = cursorIndex;
                cursorIndex += (height + 2) << 12;
            }
        }
        labelInfo[labelCount][4] = y;

        labelInfo[labelCount][5] = flag ? 1 : 0;
        labelCount++;
    }

    public final static int passIntA(int i) {
        return i;
    }

    public final static int passIntB(int i) {
        return i;
    }

    public static void writeCounters() {
        int limit = readCounter(cameraX3, false);
        // The stored value is cast to a byte, so the bounds from table 13 must lie in -128 to 127.
        byte stored = (byte) clamp(player.amount,
                limit,
                readCounter(cameraX3, true));
        storeMove(
                (byte) (4 + cameraX3),
                stored,
                false
        );
    }

    private static final int readCounter(int i, boolean flag) {
        // Columns 1 and 2 of row 4 + i in table 13 hold the lower and upper bound.
        return getTileValue(13, 4 + i, 1 + (flag ? 1 : 0));
    }

    public final static boolean isStateEighteen() {
        return bitPosition
                == 18;
    }

    public final static boolean isStateFourteen() {
        return bitPosition
                == 14;
    }
}
