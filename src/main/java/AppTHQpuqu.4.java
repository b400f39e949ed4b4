import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static MainScreen currentMenu;
    public static AppTHQpuqu instance;
    public static final Object lock = new Object();
    public static int screenWidth;
    public static int screenHeight;
    public static final int[] colorPalette = new int[16];
    private static int[] frameCounts = {3, 3, 3};
    public static boolean[] slotEnabled = new boolean[3];
    private static int[] sentinels = {-1, -1, -1};
    public static final byte[] resourceData;
    public static DataInputStream dataStream;
    public static int rowLimit;
    public static int frameCount;
    public static short[][] animFrames;
    public static byte[][] fontData;
    public static Font[] fonts;
    public static String appName;
    public static int currentPage;
    public static int cameraX2;
    private static long gameKeyDown;
    private static long gameKeyUp;
    private static long keyDown;
    private static long keyDownNegative;
    private static long keyUp;
    private static long keyUpNegative;
    public static int score2;
    public static int lives;
    private static int comboCount;
    public static int[][] cellTable;
    public static int[] elementSizes;
    public static int[] pixelBuffer;
    public static int energy2;
    private static String languageCode;
    public static int selectedIndex2;
    private static String enabledLanguages;
    private static final SceneLayer[] layers;
    private static short[] lineWidths;
    private static char separatorChar;
    public static int timer;
    public static int gameMode;
    public static int boardX;
    public static int flags;
    public static int[] counters;
    public static final Clock cacheStore;
    public static int bitPosition;
    public static int[] sceneData;
    public static int capacity;
    public static int frame;
    public static boolean busy;
    public static SceneLayer activeLayer;
    public static boolean dirtyFlagA;
    public static boolean dirtyFlagB;
    public static boolean dirtyFlagC;
    public static StringBuffer textBuffer;
    public static boolean fullScreen;
    public static boolean settingsDirty;
    public static int dragAmount;
    public static int exp;
    public static boolean autoPlay;
    public static byte[] stateBytes;
    public static byte candidateCount;
    public static byte[] itemFlags;
    public static boolean[] unlocked;
    public static byte[] itemCounts;
    public static byte selectedItem;
    public static byte selectedWorld;
    public static byte selectedStage;
    public static byte selectedMode;
    public static boolean itemLearned;

    /**
     * Returns the pixel width of aStrLen characters of aStr from aStrOffset. aStr must be a String
     * or a char[], or the cast throws. A zero length returns 0 before any cast.
     */
    private static final int measureText2(int aFontIdx, Object aStr, int aStrOffset, int aStrLen) {
        if (aStrLen == 0) {
            return 0;
        }
        String oStr = null;
        char[] aStrChars = null;
        if (aStr instanceof String) {
            oStr = (String) aStr;
        } else {
            aStrChars = (char[]) aStr;
        }
        int w = 0;
        for (int i = aStrLen - 1; i >= 0; i--) {
            char cid = oStr != null ? oStr.charAt(aStrOffset + i) : aStrChars[aStrOffset + i];
            switch (cid) {
                // The '|' character adds no width.
                case 124:
                    break;
                case 125:
                    // skips the two characters that follow the '}' marker
                    i -= 2;
                    break;
                default:
                    w += getKernedAdvance(aFontIdx, cid);
                    // Glyph spacing is added for every character except the last one in the range,
                    // so n plain glyphs get n-1 gaps.
                    if (i < aStrLen - 1) {
                        w += getGlyphSpacing(aFontIdx, cid);
                        break;
                    } else {
                        break;
                    }
            }
        }
        return w;
    }

    public static final int getRowSpacing(int aFontIdx) {
        return getFrameHeight(fontData[aFontIdx][7]) - fontData[aFontIdx][6];
    }

    private static final int getRowHeight(int aFontIdx) {
        return getFrameHeight(fontData[aFontIdx][7]) + fontData[aFontIdx][3] + fontData[aFontIdx][4];
    }

    private static final int getRowCenter(int aFontIdx) {
        return getFrameHeight(fontData[aFontIdx][7]) + fontData[aFontIdx][3] + fontData[aFontIdx][5];
    }

    /**
     * Steps currentPage to the next font that has mode 1 and both frame images loaded, and
     * collects every character it can draw into appName. Past index 10 it wraps to -1 and clears
     * appName, so the next call starts again at font 0.
     */
    public static final void updatePageText() {
        currentPage++;
        if (currentPage >= 11) {
            currentPage = -1;
            appName = null;
            markRedraw(true);
        } else {
            byte aMode = fontData[currentPage][0];
            if (aMode == 1 && getFrameImage(fontData[currentPage][7], 0) != null && getFrameImage(fontData[currentPage][9], 0) != null) {
                short[] anim = animFrames[fontData[currentPage][11]];
                StringBuffer aStr = new StringBuffer();
                // anim[24] holds the number of ranges. Each range takes three shorts, and the
                // first two are the inclusive start and end character codes.
                for (int i = 0; i < anim[24]; i++) {
                    for (int cid = anim[(i * 3) + 0]; cid <= anim[(i * 3) + 1]; cid++) {
                        int idx2 = getGlyphIndex(currentPage, (char) cid);
                        // Characters whose glyph index is -1 or -2 are left out of the sample
                        // string.
                        if (idx2 != -1 && idx2 != -2) {
                            aStr.append((char) cid);
                        }
                    }
                }
                appName = aStr.toString();
                return;
            }
            // Each call first increments currentPage, so the recursion ends after at most 11
            // levels.
            updatePageText();
        }
    }

    public static final void drawPageText(Graphics aG, int aCX, int aCY) {
        if (appName != null) {
            aG.setColor(6710886);
            fillRect(aG, 0, 0, aCX, aCY);
            drawText(aG, 0, 0, aCX, aCY, appName, currentPage, currentPage, 6);
        }
    }

    public static final int getKeyMode() {
        return computeAllFlags();
    }

    /**
     * Non-negative states are tested in keyDown at bit aState. Negative states are tested in
     * keyDownNegative at bit -aState.
     */
    public static final boolean isKeyHeld(int aState) {
        if (aState >= 0) {
            return (keyDown & (1L << aState)) <= 0 ? false : true;
        }
        return (keyDownNegative & (1L << (-aState))) <= 0 ? false : true;
    }

    public static final boolean isGameKeyHeld(int aState) {
        return (gameKeyDown & (1L << aState)) <= 0 ? false : true;
    }

    public static final void clearGameKeys() {
        gameKeyDown = 0L;
    }

    public static final void clearKeys() {
        keyDown = 0L;
        keyDownNegative = 0L;
    }

    public static final void resetTimes() {
        score2 = 0;
        lives = 0;
    }

    public static final int getPressTime(int aState, int aMaxTime) {
        int t = getFrameTime();
        int ds = score2;
        int dr = lives;
        if (aState == ds && (ds < dr || t - ds < aMaxTime)) {
            return -ds;
        }
        return ds;
    }

    /**
     * Drops the releases recorded during this frame. paintFrame calls it after the update, so a
     * key pressed and released within one frame still reads as held for that frame.
     */
    public static final void releaseKeys() {
        gameKeyDown &= ~gameKeyUp;
        gameKeyUp = 0L;
        keyDown &= ~keyUp;
        keyUp = 0L;
        keyDownNegative &= ~keyUpNegative;
        keyUpNegative = 0L;
    }

    public static final void onKeyPressed(int aState) {
        synchronized (lock) {
            // Records flags at press time. onKeyReleased compares against it to choose between
            // clearing the key at once and deferring the clear to releaseKeys.
            comboCount = flags;
            if (aState == 0) {
                return;
            }
            score2 = getFrameTime();
            if (aState >= 0 && aState <= 63) {
                keyDown |= 1L << aState;
                // Cancels a release still pending from earlier in this frame, so a quick re-press
                // is not lost.
                keyUp &= ~(1L << aState);
            } else if (aState < 0 && aState >= -63) {
                keyDownNegative |= 1L << (-aState);
                keyUpNegative &= ~(1L << (-aState));
            }
            boolean aHandled = false;
            // While isPlaying2 is true, every key is consumed here and only -6 has an effect.
            if (isPlaying2()) {
                if (aState == -6) {
                    resumeGame(false);
                }
                aHandled = true;
            } else {
                switch (aState) {
                    case -7:
                        aHandled = applyKeyCode(1) ? true : applyKeyCode(3);
                        break;
                    case -6:
                        aHandled = applyKeyCode(0) ? true : applyKeyCode(5);
                        break;
                    case 0:
                        aHandled = applyKeyCode(3);
                        break;
                }
            }
            if (aHandled) {
                return;
            }
            int aKeyID = mapKeyCode(aState);
            // mapKeyCode's 8 is discarded so that only isTypeEight decides which states map to key
            // 8.
            if (aKeyID == 8) {
                aKeyID = 0;
            }
            if (isTypeEight(aState)) {
                aKeyID = 8;
            }
            if (aKeyID != 0) {
                gameKeyDown |= 1L << aKeyID;
                gameKeyUp &= ~(1L << aKeyID);
            }
            // '*' starts a code, digits are shifted in as hex nibbles, '#' submits it
            if (aState == 42) {
                cameraX2 = 0;
            } else if (aState == 35) {
                instance.handleCheatCode(cameraX2);
                if (cameraX2 == 1927 && getMessage() != null) {
                    buildReport();
                }
                if (cameraX2 == 872) {
                    updatePageText();
                }
                // After a submit the value is -1, so digits typed without a fresh '*' shift onto
                // set bits.
                cameraX2 = -1;
            } else if (aState >= 48 && aState <= 57) {
                // Each digit becomes one hex nibble. For example, "*12#" yields 0x12, which is 18.
                cameraX2 <<= 4;
                cameraX2 |= aState - 48;
            }
            if (dispatchPending()) {
                return;
            }
            if (aKeyID != 0) {
                if ((aKeyID == 8 && activateItem(5)) || (aKeyID == -8 && activateItem(4)) || dispatchKey(-aKeyID)) {
                    return;
                }
            }
            dispatchKey(63);
        }
    }

    public static final void onKeyReleased(int aState) {
        synchronized (lock) {
            if (aState == 0) {
                return;
            }
            lives = getFrameTime();
            // If flags has moved on since the press, the bit is cleared at once. Otherwise the
            // release is only recorded, and releaseKeys clears it at the end of the frame.
            if (flags > comboCount) {
                if (aState >= 0 && aState <= 63) {
                    keyDown &= ~(1L << aState);
                } else if (aState < 0 && aState >= -63) {
                    keyDownNegative &= ~(1L << (-aState));
                }
            } else if (aState >= 0 && aState <= 63) {
                keyUp |= 1L << aState;
            } else if (aState < 0 && aState >= -63) {
                keyUpNegative |= 1L << (-aState);
            }
            int aKeyID = mapKeyCode(aState);
            if (aKeyID == 8) {
                aKeyID = 0;
            }
            if (isTypeEight(aState)) {
                aKeyID = 8;
            }
            if (aKeyID != 0) {
                if (flags > comboCount) {
                    gameKeyDown &= ~(1L << aKeyID);
                } else {
                    gameKeyUp |= 1L << aKeyID;
                }
            }
        }
    }

    /**
     * aMaxIdx is a count, and valid results are 0 to aMaxIdx-1. For example, with a count of 5,
     * moving +1 from index 4 gives 0 when wrapping and stays 4 when not. Any move clears all keys,
     * so a held key moves only one step.
     */
    public static final int moveIndex(int aCurIdx, int aMaxIdx, boolean aWrap, int aDir) {
        if (aDir != 0) {
            aCurIdx += aDir;
            aMaxIdx--;
            if (aCurIdx < 0) {
                aCurIdx = aWrap ? aMaxIdx : 0;
            }
            if (aCurIdx > aMaxIdx) {
                aCurIdx = aWrap ? 0 : aMaxIdx;
            }
            clearGameKeys();
            clearKeys();
        }
        return aCurIdx;
    }

    public static final int moveIndexByKeys(int aCurIdx, int aMaxIdx, boolean aWrap) {
        int aKeys = getKeyMode();
        // Bit 4 moves forward and bit 1 moves back. If both are set they cancel to 0, and the keys
        // are not cleared.
        return moveIndex(aCurIdx, aMaxIdx, aWrap, (((aKeys & 4) == 0 ? 0 : 1) + ((aKeys & 1) == 0 ? 0 : -1)));
    }

    public static final int moveIndexByArrows(int aCurIdx, int aMaxIdx, boolean aWrap) {
        int aKeys = getKeyMode();
        return moveIndex(aCurIdx, aMaxIdx, aWrap, (((aKeys & 2) == 0 ? 0 : 1) + ((aKeys & 8) == 0 ? 0 : -1)));
    }

    public static final int mapKeyCode(int aState) {
        if (aState == 0) {
            return 8;
        }
        if (aState == -6) {
            return 0;
        }
        if (aState == -7) {
            return 0;
        }
        if (aState == 55) {
            return 9;
        }
        if (aState == 57) {
            return 10;
        }
        if (aState == 49) {
            return 11;
        }
        if (aState == 51) {
            return 12;
        }
        if (aState == (-5)) {
            return 8;
        }
        if (aState == (-1)) {
            return 1;
        }
        if (aState == (-2)) {
            return 6;
        }
        if (aState == (-3)) {
            return 2;
        }
        if (aState == (-4)) {
            return 5;
        }
        return 0;
    }

    public static final void loadRecord(String aKey) {
        try {
            // A missing store, an empty store or any exception all lead to dispatchCommand(aKey).
            RecordStore aRS = RecordStore.openRecordStore(aKey, false);
            if (aRS == null) {
                dispatchCommand(aKey);
                return;
            } else if (aRS.getNumRecords() == 0) {
                dispatchCommand(aKey);
                return;
            } else {
                // Only record 1 is read, into resourceData, which must be large enough to hold it.
                aRS.getRecord(1, resourceData, 0);
                if (aKey.equals("puqula")) {
                    readLanguageIndex(resourceData, 0);
                } else if (aKey.equals("puqugd")) {
                    int o10 = 0;
                    // The first byte is passed to all three loaders, and the boolean follows at
                    // offset 1. This matches the layout saveRecord writes.
                    byte aValue = resourceData[o10++];
                    loadLanguage(aValue);
                    loadVolume(aValue);
                    loadSettings(aValue);
                    itemLearned = readBoolean(resourceData, o10);
                    settingsDirty = false;
                } else if (aKey.equals("puqugf")) {
                    readState(resourceData, 0);
                }
                aRS.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            dispatchCommand(aKey);
        }
    }

    public static final void saveRecord(String aKey) {
        try {
            int aDataLen = 0;
            if (aKey.equals("puqula")) {
                aDataLen = writeLanguageIndex(resourceData, 0);
            } else if (aKey.equals("puqugd")) {
                int o10 = 0;
                // The "puqugd" layout is one byte from getLayerSpeed followed by the itemLearned
                // flag.
                resourceData[o10++] = (byte) getLayerSpeed();
                aDataLen = writeBoolean(resourceData, o10, itemLearned);
                settingsDirty = false;
            } else if (aKey.equals("puqugf")) {
                aDataLen = writeState(resourceData, 0);
            }
            RecordStore aRS = RecordStore.openRecordStore(aKey, true);
            // The first save creates record 1 and later saves overwrite it. All exceptions are
            // swallowed, so a failed save changes nothing and reports nothing.
            if (aRS.getNumRecords() == 0) {
                aRS.addRecord(resourceData, 0, aDataLen);
            } else {
                aRS.setRecord(1, resourceData, 0, aDataLen);
            }
            aRS.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final boolean readBoolean(byte[] aBytes, int aOffset) {
        return aBytes[aOffset] != 0;
    }

    public static final byte readByte(byte[] aBytes, int aOffset) {
        return aBytes[aOffset];
    }

    public static final char readChar(byte[] aBytes, int aOffset) {
        // Big-endian: the first byte is the high byte.
        return (char) (((aBytes[aOffset] << 8) & 65280) | (aBytes[aOffset + 1] & 255));
    }

    public static final long readLong(byte[] aBytes, int aOffset) {
        // The first byte needs no mask, because shifting by 56 pushes its sign-extension bits out
        // of the long.
        return ((long) aBytes[aOffset] << 56) | ((long) (aBytes[aOffset + 1] & 255) << 48) | ((long) (aBytes[aOffset + 1 + 1] & 255) << 40) | ((long) (aBytes[aOffset + 1 + 1 + 1] & 255) << 32) | ((long) (aBytes[aOffset + 1 + 1 + 1 + 1] & 255) << 24) | ((long) (aBytes[aOffset + 1 + 1 + 1 + 1 + 1] & 255) << 16) | ((long) (aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1] & 255) << 8) | (aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1 + 1] & 255);
    }

    public static final short readShort2(byte[] aBytes, int aOffset) {
        return (short) (((aBytes[aOffset] << 8) & 65280) | (aBytes[aOffset + 1] & 255));
    }

    public static final int writeBoolean(byte[] aBytes, int aOffset, boolean aValue) {
        aBytes[aOffset] = (byte) (aValue ? 1 : 0);
        return aOffset + 1;
    }

    /**
     * Big-endian. Returns the offset just past the written bytes, so calls can be chained.
     */
    public static final int writeInt(byte[] aBytes, int aOffset, int aValue) {
        aBytes[aOffset] = (byte) (aValue >> 24);
        aBytes[aOffset + 1] = (byte) (aValue >> 16);
        aBytes[aOffset + 1 + 1] = (byte) (aValue >> 8);
        aBytes[aOffset + 1 + 1 + 1] = (byte) aValue;
        return aOffset + 1 + 1 + 1 + 1;
    }

    public static final int writeLong(byte[] aBytes, int aOffset, long aValue) {
        aBytes[aOffset] = (byte) (aValue >> 56);
        aBytes[aOffset + 1] = (byte) (aValue >> 48);
        aBytes[aOffset + 1 + 1] = (byte) (aValue >> 40);
        aBytes[aOffset + 1 + 1 + 1] = (byte) (aValue >> 32);
        aBytes[aOffset + 1 + 1 + 1 + 1] = (byte) (aValue >> 24);
        aBytes[aOffset + 1 + 1 + 1 + 1 + 1] = (byte) (aValue >> 16);
        aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1] = (byte) (aValue >> 8);
        aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) aValue;
        return aOffset + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
    }

    public static final int getTileValue(int aArrayIdx, int aRow, int aIndex) {
        // Row-major table. elementSizes gives the row stride of each table.
        return cellTable[aArrayIdx][(elementSizes[aArrayIdx] * aRow) + aIndex];
    }

    // integer square root in 12-bit fixed point
    public static final int sqrtFixed(int x) {
        // The input is shifted up by 12 so that the root comes out in 12-bit fixed point. For
        // example, x = 4096 (1.0) gives xr = 2^24 and a result of 4096. Negative x returns 0.
        long xr = (long) x << 12;
        long q = 0;
        long bit = 1L << 42;
        while (bit != 0) {
            long h = q + bit;
            q >>= 1;
            if (h <= xr) {
                xr -= h;
                q += bit;
            }
            bit >>= 2;
        }
        return (int) q;
    }

    // cubic approximation in 12-bit fixed point
    public static final int sinFixed(int x) {
        // The int products overflow once |x| is above roughly 9321. For example, x = 4096 returns
        // 45.
        int x2 = ((x * x) >> 12);
        int x3 = (x2 * x) >> 12;
        return -((46068 * x3 >> 12) - (230389 * x >> 12)) >> 12;
    }

    public static final Image loadImage(String aResName) {
        try {
            return Image.createImage(aResName);
        } catch (Exception e) {
            return null;
        }
    }

    public static final void drawImageRegion(Graphics aG, Image aImg, int aX, int aY, int aAnchor, int aManipulation) {
        DirectUtils.getDirectGraphics(aG).drawImage(aImg, aX, aY, aAnchor, aManipulation);
    }

    public static final void drawTransformedImage(Graphics g, int x, int y, int frameW, int frameH, Image image, int frameIdx, int transform) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        // The image is treated as a grid of frameW by frameH cells, numbered row by row. For
        // example, a 64-wide image with 16-wide frames and frameIdx 5 gives srcX 16 and srcY
        // frameH.
        int framesPerRowX = imageW / frameW;
        int srcX = frameIdx % framesPerRowX * frameW;
        int srcY = frameIdx / framesPerRowX * frameH % imageH;
        int ox = max(x, cx);
        int oy = max(y, cy);
        // The clip is narrowed to the part of the frame cell inside the caller's clip. The whole
        // image is then drawn offset, so only the chosen cell shows.
        setClipRect(g, ox, oy, min(x + frameW, cx + cw) - ox, min(y + frameH, cy + ch) - oy);
        int rotated = 0;
        switch (transform & 3) {
            case 1: {
                int temp = srcY;
                srcY = imageW - srcX - frameW;
                srcX = temp;
                rotated = 1;
                break;
            }
            case 2: {
                srcX = imageW - srcX - frameW;
                srcY = imageH - srcY - frameH;
                break;
            }
            case 3: {
                int temp = imageH - srcY - frameH;
                srcY = srcX;
                srcX = temp;
                rotated = 1;
                break;
            }
            default:
                break;
        }
        int drawX;
        int drawY;
        switch (transform & 12) {
            case 4: {
                drawX = x - (rotated != 0 ? imageH - (srcX + frameH) : imageW - (srcX + frameW));
                drawY = y - srcY;
                break;
            }
            case 8: {
                drawX = x - srcX;
                drawY = y - (rotated != 0 ? imageW - (srcY + frameW) : imageH - (srcY + frameH));
                break;
            }
            case 12: {
                drawX = x - (rotated != 0 ? imageH - (srcX + frameH) : imageW - (srcX + frameW));
                drawY = y - (rotated != 0 ? imageW - (srcY + frameW) : imageH - (srcY + frameH));
                break;
            }
            default: {
                drawX = x - srcX;
                drawY = y - srcY;
                break;
            }
        }
        // rotation in degrees combined with the flip bits for DirectGraphics
        int manipulation = (transform & 3) * 90 | (transform & 12) << 11;
        // Untransformed draws use plain Graphics.drawImage and skip DirectGraphics.
        if (manipulation == 0) {
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(g, image, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
        }
        // Restores the caller's clip.
        setClipRect(g, cx, cy, cw, ch);
    }

    public static final Image decodeImage(byte[] aSrc, int aW, int aH, byte[] aPal, byte[] aTSel, int aRot) {
        boolean swap = fillPixels(pixelBuffer, aSrc, aW, aH, aPal, aTSel, aRot);
        // pixelBuffer must hold at least aW*aH ints. Width and height are swapped for quarter-turn
        // rotations 1 and 3.
        return Image.createRGBImage(pixelBuffer, swap ? aH : aW, swap ? aW : aH, true);
    }

    // converts palette indices to ARGB; indices below the count in aTSel take their alpha from aTSel
    private static final boolean fillPixels(int[] dst, byte[] aSrc, int aW, int aH, byte[] aPal, byte[] aTSel, int aRot) {
        int a0, a1, a2, aStart = 0;
        if (aTSel != null) {
            a0 = (aTSel[0] & 255) << 24;
            a1 = (aTSel[1] & 255) << 16;
            a2 = (aTSel[2] & 255) << 8;
            // The first four bytes of aTSel are a big-endian count of indices that use per-index
            // alpha. When aTSel is null the count stays 0 and aTSel is never read.
            aStart = a0 | a1 | a2 | (aTSel[3] & 255);
        }
        boolean swap = (aRot & 3) == 1 || (aRot & 3) == 3;
        int aDstW;
        int aDstH;
        if (swap) {
            aDstW = aH;
            aDstH = aW;
        } else {
            aDstW = aW;
            aDstH = aH;
        }
        aSrc = transformPixels(aSrc, aW, aH, aDstW, aDstH, aRot);
        for (int y = 0; y < aDstH; y++) {
            for (int x = 0; x < aDstW; x++) {
                int a4;
                int r = aSrc[(y * aDstW) + x] & 255;
                int a3 = r * 3;
                // For indices below the count, the alpha is read from aTSel[r+8]. Otherwise index
                // 0 is fully transparent and all other indices are opaque. Each palette entry
                // takes three bytes.
                a4 = (r < aStart ? ((aTSel[r + 8] & 255) << 24) : (r == 0 ? 0 : -16777216)) | ((aPal[a3] & 255) << 16) | ((aPal[a3 + 1] & 255) << 8) | (aPal[a3 + 1 + 1] & 255);
                dst[(y * aDstW) + x] = a4;
            }
        }
        return swap;
    }

    public static void runLoop() {
        while (!isThreadStopped(3)) {
            long startTime = Clock.now();
            updateTasks();
            long endTime = Clock.now();
            currentMenu.render();
            // Only update time counts against the frameRate budget, and the sleep is never shorter
            // than 10 ms. For example, a 25 ms update gives a 35 ms sleep, and a 55 ms update
            // gives 10 ms.
            int sleepTime = max(10, frameRate - (int) (endTime - startTime));
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
            }
        }
    }

    public static void paintFrame(Graphics g, int dx, int dy) {
        if (!isPlaying2()) {
            cacheStore.tick();
            if (frame >= capacity) {
                dispatchKey(62);
            }
            int t = getTileValue(0, bitPosition, 0);
            // The low byte of the tile value runs every frame. The top byte runs once, guarded by
            // dirtyFlagA.
            runAction(t & 255);
            if (dirtyFlagC) {
                if (!dirtyFlagA) {
                    dirtyFlagA = true;
                    runAction(t >>> 24);
                }
                if (!dirtyFlagB) {
                    dirtyFlagB = true;
                    int v = (getTileValue(0, bitPosition, 1) >> 8) & 255;
                    // A value of 255 means no thread is started.
                    if (v != 255) {
                        startThread(v);
                    }
                }
            }
            if (activeLayer != null) {
                activeLayer.update();
                syncClock();
            }
            // This comes after the update so that keys released this frame were visible throughout
            // it.
            releaseKeys();
        }
        setClipRect(g, 0, 0, dx, dy);
        renderState(g);
        dispatchPending();
    }

    public static String getMessage() {
        return languageCode;
    }

    public static int getCursorPosition() {
        return selectedIndex2;
    }

    public static int getLevel() {
        return energy2;
    }

    public final void refreshCursor() {
        setCursorPosition(selectedIndex2);
    }
}
